/*
 * Declares an empty package-private class with no members.
 */
package com.dranevex.zhiwang.activity;

 class TabContainerActivity$5 {
}
