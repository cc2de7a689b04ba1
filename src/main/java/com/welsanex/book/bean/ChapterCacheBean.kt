package com.welsanex.book.bean

/**
 * c_state says which holds the content: url for an image chapter, c_text for a text chapter.
 */
class ChapterCacheBean {
    var id: Int = 0
    var b_id: Int = 0
    var url: String = ""//图片URL
    var bookId: Int = 0//小说
    var chapterId: Int = 0//章节
    var c_name: String = ""//章节名称
    var c_index: Int = 0//章节索引
    var c_text: String = ""//章节内容
    var c_state: Int = 0//是否是图片还是文字 0:文字 1:图片
}
