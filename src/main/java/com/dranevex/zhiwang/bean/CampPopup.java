/*
 * Popup action that adds an image URL to the fields it gets from CampAction.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;

public class CampPopup extends CampAction implements Serializable
{
    public String image_url;
}
