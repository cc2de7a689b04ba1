package com.welsanex.book.bean

/**
 * One tag of FlowTagLiveList, e.g. a search history entry: id is its index, title the text shown.
 */
class FlowTag(var id: Int, var title: String)
