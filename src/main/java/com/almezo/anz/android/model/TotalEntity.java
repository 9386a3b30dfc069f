package com.almezo.anz.android.model;

import java.util.ArrayList;

public class TotalEntity {
    private long cart_count;
    private String phone;
    private ArrayList<SellerEntity> seller_list;
    private int todo_pay_count;
    private int todo_receive_count;

    /**
     * The text prints the phone value and the whole seller list, calling each SellerEntity's own
     * toString.
     */
    @Override
    public String toString() {
        return "TotalEntity{" +
               "cart_count=" + cart_count +
               ", phone='" + phone + '\'' +
               ", seller_list=" + seller_list +
               ", todo_pay_count=" + todo_pay_count +
               ", todo_receive_count=" + todo_receive_count +
               '}';
    }

    public long getCart_count() {
        return cart_count;
    }

    public void setCart_count(long cart_count) {
        this.cart_count = cart_count;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public ArrayList<SellerEntity> getSeller_list() {
        return seller_list;
    }

    public void setSeller_list(ArrayList<SellerEntity> seller_list) {
        this.seller_list = seller_list;
    }

    public int getTodo_pay_count() {
        return todo_pay_count;
    }

    public void setTodo_pay_count(int todo_pay_count) {
        this.todo_pay_count = todo_pay_count;
    }

    public int getTodo_receive_count() {
        return todo_receive_count;
    }

    public void setTodo_receive_count(int todo_receive_count) {
        this.todo_receive_count = todo_receive_count;
    }
}
