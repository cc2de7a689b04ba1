/*
 * Feeds a FragmentPagerAdapter from a list of BaseFragment pages, returning the fragment at each
 * position and the list size as the page count. The list can be given at construction or later
 * through setList. getCount and getItem assert the list non-null.
 */
package com.welsanex.book.ui.adapter

import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.welsanex.book.ui.base.BaseFragment

class CityFragmentAdapter : FragmentPagerAdapter {
    private var list: List<BaseFragment>? = null

    fun getList(): List<BaseFragment>? {
        return list
    }

    /**
     * This does not notify the pager, so a new list is not picked up until the pager is told the
     * data changed.
     */
    fun setList(list: List<BaseFragment>?) {
        this.list = list
    }

    constructor(fm: FragmentManager?) : super(fm!!) {}
    constructor(fm: FragmentManager?, list: List<BaseFragment>?) : super(fm!!) {
        this.list = list
    }

    override fun getItem(position: Int): BaseFragment {
        return list!![position]
    }

    override fun getCount(): Int {
        return list!!.size
    }
}
