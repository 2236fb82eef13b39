/*
 * Declares the BonusHttper class, which has no members.
 */
package com.dranevex.zhiwang.http;

public class BonusHttper {

}
