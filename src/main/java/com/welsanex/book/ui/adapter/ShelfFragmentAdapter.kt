package com.welsanex.book.ui.adapter

/**
 * The shelf's pager adapter (page 0 the comic shelf, 1 the novel shelf) is the same pager adapter
 * as the store's.
 */
typealias ShelfFragmentAdapter = CityFragmentAdapter
