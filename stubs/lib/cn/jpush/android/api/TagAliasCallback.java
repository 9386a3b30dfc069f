// Stand-in for the push SDK's TagAliasCallback, written for this project: receives the result
// of JPushInterface.setAliasAndTags (code 0 means success).
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {
    void gotResult(int code, String alias, Set<String> tags);
}
