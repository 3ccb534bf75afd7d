package com.dalrolia.refresh;

/**
 * 下拉或者上拉View要实现此接口，并在
 * canPullDown()中判断View是否可以下拉。
 * 在canPullUp()中判断View是否可以上拉。
 *
 */
public interface Pullable {
	/**
	 * 判断是否可以下拉，如果不需要下拉功能可以直接return false
	 * @return true如果可以下拉否则返回false
	 */
	boolean canPullDown();
	/**
	 * 判断是否可以上拉，如果不需上拉功能可以直接return false
	 * @return true如果可以上拉否则返回false
	 */
	boolean canPullUp();
}
