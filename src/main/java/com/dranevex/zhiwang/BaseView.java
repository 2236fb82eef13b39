package com.dranevex.zhiwang;

/**
 * Base interface for the view of MVP
 *
 */
public interface BaseView<T> {

    void setPresenter(T presenter);

}
