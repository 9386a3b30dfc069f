package com.almezo.anz.android.model;

import java.util.List;

/**
 * 加入购物车的请求体
 *
 * Serialised with Gson as {"goods":[...]}, one entry per goods line.
 */
public class GoodsToBuy {
    private List<Goods> goods;

    public void setGoods(List<Goods> goods) {
        this.goods = goods;
    }
}
