/*
 * Shows the user's shelf of books and adds a selection mode for picking books to delete. A Boolean
 * list, kept index for index with list, records which rows are checked. It is rebuilt all false
 * whenever a list is set, flipped by choose and chooseAll, and read by getDeleteList. setMode
 * turns the check icons on or off for every row. Taps are forwarded to the click listener by index
 * whatever the mode.
 */
package com.welsanex.book.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView

import com.welsanex.book.R
import com.welsanex.book.bean.Book
import com.welsanex.book.inf.OnRecyclerViewClickListener
import com.welsanex.book.other.GlideRoundedCornersTransform
import com.welsanex.book.utils.QUtils

import java.util.Collections

open class ShelfAdapter(context: Context,list: List<Book>, click: OnRecyclerViewClickListener) :
    RecyclerView.Adapter<ShelfAdapter.ViewHolder>() {


    var context: Context = context

    var list: List<Book> = list

    var click: OnRecyclerViewClickListener = click

    private var mode = false

    /**
     * Holds one flag per book at the same index. Replacing list through setListData keeps the two
     * the same length, which onBindViewHolder and getDeleteList both index by.
     */
    private var listState: MutableList<Boolean>? = null

    init {
        if (list != null) {
            listState = ArrayList()
            for(i in list.indices){
                listState!!.add(false)
            }
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_shelf,parent,false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        QUtils.loadImage(holder.ivIcon, list[position].pic, GlideRoundedCornersTransform(context, 4.0f, GlideRoundedCornersTransform.CornerType.RIGHT))
        holder.tvName.text = list[position].name
        holder.tvChapter.text = list[position].zName
        holder.tvRead.text = "阅读到：" + list[position].recordName
        // In selection mode, the row's flag picks the checked or unchecked icon. Outside it, the
        // icon is set to GONE, so it takes no space in the layout.
        if(mode){
            holder.ivState.visibility = View.VISIBLE
            if(listState!![position]){
                holder.ivState.background = ResourcesCompat.getDrawable(context.resources,R.mipmap.icon_checked,null)
            }else{
                holder.ivState.background = ResourcesCompat.getDrawable(context.resources,R.mipmap.icon_check_not,null)
            }
        }else{
            holder.ivState.visibility = View.GONE
        }
        holder.root.setOnClickListener {
            click.click(position)
        }
    }

    override fun getItemCount(): Int = list.size

    /**
     * A new list clears every selection, including for books that were already shown before.
     */
    fun setListData(list: List<Book>){
        listState = ArrayList()
        for(i in list.indices){
            listState!!.add(false)
        }
        this.list = ArrayList()
        this.list= list
        notifyDataSetChanged()
    }

    fun setMode(mode:Boolean){
        this.mode = mode
        notifyDataSetChanged()
    }

    fun choose(position:Int){
        // Flips one book's flag and redraws only that row.
        listState!![position] = !listState!![position]
        notifyItemChanged(position)
    }

    fun chooseAll(){
        if(list.isNotEmpty()){
            // Works as a toggle. If any book is unchecked, all become checked, so
            // [true,false,true] becomes all true. Only when every book is already checked are they
            // all cleared.
            if(listState!!.contains(false)){
                Collections.fill(listState!!,true)
            }else{
                Collections.fill(listState!!,false)
            }
            notifyDataSetChanged()
        }
    }

    fun getDeleteList(): MutableList<Book>{
        // Returns the checked books in list order, so flags [false,true,true] give the books at
        // indexes 1 and 2. With no flag list, it returns an empty list.
        if(listState == null) return ArrayList<Book>()
        val list = ArrayList<Book>()
        for (index in listState!!.indices){
            if(listState!![index]){
                list.add(this@ShelfAdapter.list[index])
            }
        }
        return list
    }

    inner class ViewHolder(itemView:View): RecyclerView.ViewHolder(itemView){
        var root: ConstraintLayout = itemView.findViewById(R.id.itemShelf_root)
        var tvName: TextView = itemView.findViewById(R.id.itemShelf_tv_name)
        var tvChapter: TextView = itemView.findViewById(R.id.itemShelf_tv_chapter)
        var tvRead: TextView = itemView.findViewById(R.id.item_read_chapter)
        var ivIcon: ImageView = itemView.findViewById(R.id.itemShelf_iv_icon)
        var ivState: ImageView = itemView.findViewById(R.id.itemShelf_iv_state)
    }
}
