package com.dranevex.zhiwang;

/**
 * This specifies the contract between the view and the presenter.
 */
public interface BasePresenter {

    void start();

}
