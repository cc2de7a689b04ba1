package com.welsanex.book.ui.adapter

import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.welsanex.book.ui.base.BaseFragment

/**
 * Pages of the record screens (reading history, purchases, downloads): position 0 is the comic
 * page and 1 the novel page, in the order the list is given.
 */
class RecordFragmentAdapter(fm: FragmentManager, private val list: List<BaseFragment>) : FragmentPagerAdapter(fm) {

    override fun getItem(position: Int): BaseFragment {
        return list[position]
    }

    override fun getCount(): Int {
        return list.size
    }
}
