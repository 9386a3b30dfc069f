/*
 * Shows a grid of subjects whose names come from the find_items string array, each paired with a
 * drawable found by a numbered name. onCreateView sets up a header with hidden side buttons, then
 * fills the grid through initView and initSubjectGrid. Tapping any cell shows the same
 * alert_msg_module_null toast instead of opening a subject.
 */
package com.almezo.anz.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.almezo.android.library.base.BaseFragment;
import com.almezo.android.library.utils.AlertUtil;
import com.almezo.anz.android.R;
import com.almezo.anz.android.adapter.FindSubjectAdapter;
import com.almezo.anz.android.model.FindSubjectEntity;
import com.almezo.anz.android.tools.UtilsAW;

import java.util.ArrayList;

/**
 * @ClassName: FindFragment
 * @Description: 发现Fragment
 */
public class FindFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    private ImageButton mBackup;
    private ImageButton mRight;
    private GridView mSubjectGrid;

    public FindFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.layout_fragment_find, container, false);
        initHead(contentView);
        initView(contentView);
        return contentView;
    }

    private void initHead(View contentView) {
        mBackup = (ImageButton) contentView.findViewById(R.id.top_btn_left);
        mRight = (ImageButton) contentView.findViewById(R.id.top_btn_right);
        mRight.setVisibility(View.GONE);
        // GONE, so the hidden buttons take up no room in the header.
        mBackup.setVisibility(View.GONE);
        TextView mTitle = (TextView) contentView.findViewById(R.id.top_title);
        mTitle.setText(R.string.find_title);
    }

    private void initView(View contentView) {
        mSubjectGrid = (GridView) contentView.findViewById(R.id.subject_grid);
        mSubjectGrid.setOnItemClickListener(this);
        initSubjectGrid();
    }

    /**
     * Builds one FindSubjectEntity per string in find_items, in array order, so the grid has
     * exactly as many cells as the array has entries.
     */
    private void initSubjectGrid(){
        ArrayList<FindSubjectEntity> subjectEntitiesList = new ArrayList<>();
        String[] subjectNames = getResources().getStringArray(R.array.find_items);
        for(int i=0;i<subjectNames.length;i++){
            FindSubjectEntity subjectEntity = new FindSubjectEntity();
            // The entity is added before its fields are set; it is the same object, so the values
            // set below still reach the list.
            subjectEntitiesList.add(subjectEntity);

            int subjectItemIcons = 2130837623+i*3;
            // icons are looked up by name: ic_01, ic_02, ...
            String indexKey = String.valueOf(i+1);
            // Pads one-digit numbers to two digits: i = 8 gives "09", while i = 9 gives "10"
            // unchanged.
            if(i<9){
                indexKey = "0"+indexKey;
            }
            String resName = "ic_"+indexKey;
            // The name is resolved against the fields of R.drawable by UtilsAW.getResId.
            int subjectItemIcon = UtilsAW.getResId(resName,R.drawable.class);

            subjectEntity.setSubName(subjectNames[i]);
            subjectEntity.setSubIcon(subjectItemIcon);
        }
        FindSubjectAdapter subjectAdapter = new FindSubjectAdapter(getContext(),subjectEntitiesList);
        mSubjectGrid.setAdapter(subjectAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {

    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The message is the same whichever cell is tapped; position is not read.
        AlertUtil.showToast(mContext,getString(R.string.alert_msg_module_null));
    }
}
