/*
 * Abstract class with no members, so subclasses inherit nothing from it.
 */
package com.dranevex.zhiwang.adapter;

public abstract class RollTextAdapter {
}
