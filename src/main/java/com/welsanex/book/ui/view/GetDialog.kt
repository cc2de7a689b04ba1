/*
 * Shows modal popups over an activity and reports the user's choice through OnClick. Every
 * PopupWindow builder passes 0.7 to QUtils.setBackgroundAlpha when it opens, inflates a layout,
 * gives it rounded GradientDrawable backgrounds and shows the window over the activity's decor
 * view. Closing the window runs MyDismiss or MyOnDismissListener, which pass 1 back to
 * QUtils.setBackgroundAlpha. Most buttons dismiss first and then call OnClick, so the alpha is
 * already restored when the caller reacts. IsOperation is the exception: it uses a platform
 * AlertDialog and never touches the background alpha.
 */
package com.welsanex.book.ui.view

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.welsanex.book.R
import com.welsanex.book.inf.OnRecyclerViewClickListener
import com.welsanex.book.other.GlideRoundedCornersTransform
import com.welsanex.book.other.GridForeDecoration
import com.welsanex.book.other.SpaceItemDecoration
import com.welsanex.book.ui.adapter.CheckRuleAdapter
import com.welsanex.book.ui.adapter.IconAdapter
import com.welsanex.book.utils.CatchUtils
import com.welsanex.book.utils.QUtils
import com.welsanex.book.utils.ScreenSizeUtils
import com.welsanex.book.utils.ScreenUtils

/**
 * Has no state of its own; the builders live in the companion so callers use them without an
 * instance. Each PopupWindow is a local that only its own listeners reference.
 */
class GetDialog {
    companion object {
        /**
         * Bottom sheet with a four-column icon grid. A tapped item's position goes to choose
         * before window.dismiss(), so, unlike the other builders, the callback runs while the
         * popup is still showing and the alpha is still 0.7.
         */
        fun iconChangeDialog(activity: Activity, choose: OnClick) {
            QUtils.setBackgroundAlpha(0.7f, activity)
            val context: Context = activity
            val view = LayoutInflater.from(context).inflate(R.layout.icon_dialog, null)
            val window = PopupWindow(view)
            val layout: ConstraintLayout = view.findViewById(R.id.dialogIcon_root)
            val rv: RecyclerView = view.findViewById(R.id.dialogIcon_rv)
            val drawable = GradientDrawable()
            drawable.setColor(
                ResourcesCompat.getColor(
                    activity.resources,
                    R.color.white,
                    null
                )
            )
            val radius = QUtils.dip2px(activity, 10f).toFloat()
            // The eight values are x/y radius pairs for top-left, top-right, bottom-right and
            // bottom-left. Only the first four are 10dp, so the top corners are rounded and the
            // bottom corners stay square, where the sheet meets the bottom edge of the screen.
            drawable.cornerRadii = floatArrayOf(
                radius,
                radius,
                radius,
                radius,
                0f,
                0f,
                0f,
                0f
            )
            layout.background = drawable
            rv.layoutManager = GridLayoutManager(context, 4)
            rv.addItemDecoration(GridForeDecoration(0, QUtils.dip2px(activity, 10f), false))
            rv.adapter = IconAdapter(context, object : OnRecyclerViewClickListener {
                override fun click(position: Int) {
                    choose.click(position)
                    window.dismiss()
                }
            })
            // The listener runs on every way of closing: an item tap, the back key or a touch
            // outside. The alpha is restored whichever path closes the popup.
            window.setOnDismissListener(MyDismiss(activity))
            // A focusable popup takes key events, so back closes it. With the background drawable
            // set below, a touch outside the content also dismisses it.
            window.isFocusable = true
            window.width = ViewGroup.LayoutParams.MATCH_PARENT
            window.height = ViewGroup.LayoutParams.WRAP_CONTENT
            window.animationStyle = R.style.sign_pop_anim
            // A fully transparent window background, so only the layout's own rounded white
            // drawable is visible.
            window.setBackgroundDrawable(ColorDrawable(0x00000000))
            // The decor view is used only as the parent that supplies the window token.
            // Gravity.BOTTOM pins the sheet to the bottom of the screen.
            window.showAtLocation(
                activity.window.decorView, Gravity.BOTTOM, -1, -2
            )
        }

        /**
         * Centered dialog with a title, a message and two buttons whose labels come from t1 and
         * t2.
         */
        fun titleMessageTwoDialog(
            activity: Activity,
            title: String,
            message: String,
            t1: String,
            t2: String,
            onClick: OnClick
        ) {
            QUtils.setBackgroundAlpha(0.7f, activity)
            val context: Context = activity
            val view = LayoutInflater.from(context).inflate(R.layout.title_two_dialog, null)
            val window = PopupWindow(view)
            val layout: ConstraintLayout = view.findViewById(R.id.titleTwo_root)
            val tvTitle: TextView = view.findViewById(R.id.titleTwo_tv_title)
            val tvMessage: TextView = view.findViewById(R.id.titleTwo_tv_message)
            val tvT1: TextView = view.findViewById(R.id.titleTwo_tv_t1)
            val tvT2: TextView = view.findViewById(R.id.titleTwo_tv_t2)
            tvTitle.text = title
            tvMessage.text = message
            tvT1.text = t1
            tvT2.text = t2
            val drawable = GradientDrawable()
            drawable.setColor(
                ResourcesCompat.getColor(
                    activity.resources,
                    R.color.white,
                    null
                )
            )
            // A single radius rounds all four corners, unlike the icon sheet, which rounds only
            // the top.
            drawable.cornerRadius = QUtils.dip2px(activity, 10f).toFloat()
            layout.background = drawable
            // t1 reports 0 and t2 reports 1. Dismiss, and the restore to alpha 1, run first, so a
            // popup opened from the callback keeps its dimming.
            tvT1.setOnClickListener {
                window.dismiss()
                onClick.click(0)
            }
            tvT2.setOnClickListener {
                window.dismiss()
                onClick.click(1)
            }
            window.setOnDismissListener(MyDismiss(activity))
            window.isFocusable = true
            // 80% of the width reported by ScreenUtils; for example, a width of 1080 px gives
            // (1080 * 0.8).toInt() = 864 px.
            window.width = (ScreenUtils.getDmWidth() * 0.8F).toInt()
            window.height = ViewGroup.LayoutParams.WRAP_CONTENT
            window.animationStyle = R.style.sign_pop_anim
            window.setBackgroundDrawable(ColorDrawable(0x00000000))
            window.showAtLocation(activity.window.decorView, Gravity.CENTER, -1, -2)
        }

        /**
         * Purchase confirmation. myNum is formatted into R.string.myBalance, and puyNum goes into
         * the colored hint. Only the submit button calls onclick, with 1; closing with back or an
         * outside touch reports nothing.
         */
        fun showGoldPuyWindow(
            activity: Activity,
            puyNum: Int,
            myNum: Int,
            type: String,
            onclick: OnClick
        ) {
            QUtils.setBackgroundAlpha(0.7f, activity)
            val view = LayoutInflater.from(activity).inflate(R.layout.dialog_chapter_buy, null)
            val window = PopupWindow(view)
            val layoutRoot = view.findViewById<ConstraintLayout>(R.id.layout_root)
            val tvBuyHint = view.findViewById<TextView>(R.id.tv_buy_hint)
            val tvMyBalance = view.findViewById<TextView>(R.id.tv_my_money)
            val tvBuySub = view.findViewById<TextView>(R.id.tv_buy_sub)
            val checkBox = view.findViewById<CheckBox>(R.id.cb_auto_buy)
            tvBuySub.background = QUtils.getGradientDrawable(activity, 40, R.color.theme_color)
            layoutRoot.background = QUtils.getGradientDrawable(activity, 10, R.color.white)
            tvMyBalance.text = activity.getString(R.string.myBalance, myNum)

            // The prefix before the number is six characters long, which is why the span below
            // starts at index 6.
            val hintText = "购买需支付：${puyNum}书币"
            val spanStr = SpannableString(hintText)
            val colorSpan = ForegroundColorSpan(activity.getColor(R.color.theme_color))
            // The span covers the number and the unit suffix up to the end. For example, puyNum =
            // 30 gives a 10-character string, and indices 6 to 10 take the theme color.
            spanStr.setSpan(colorSpan, 6, hintText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            tvBuyHint.text = spanStr

            // The auto-buy flag for type is written at every toggle, whether or not the user then
            // taps the buy button.
            checkBox.setOnCheckedChangeListener { _, isChecked ->
                CatchUtils.updateAutoBuy(type, isChecked)
            }
            tvBuySub.setOnClickListener {
                window.dismiss()
                onclick.click(1)

            }
            window.setOnDismissListener(MyDismiss(activity))
            // Screen width minus 76dp, converted to pixels by QUtils.dip2px. This leaves a margin
            // on each side of the centered popup.
            window.width = ScreenUtils.getDmWidth() - QUtils.dip2px(activity, 76F)
            window.height = ViewGroup.LayoutParams.WRAP_CONTENT
            window.isFocusable = true
            window.setBackgroundDrawable(ColorDrawable(0x00000000))
            window.animationStyle = R.style.sign_pop_anim
            window.showAtLocation(activity.window.decorView, Gravity.CENTER, -1, -1)
        }

        /**
         * Asks whether to add a book to the shelf. The cover comes from pic; cancel reports 0 and
         * add reports 1, each after dismiss.
         */
        fun addShelfWindow(activity: Activity, pic: String, onclick: OnClick) {
            QUtils.setBackgroundAlpha(0.7f, activity)
            val context: Context = activity
            val view = LayoutInflater.from(context).inflate(R.layout.dialog_add_shelf, null)
            val window = PopupWindow(view)
            val layout: LinearLayout = view.findViewById(R.id.dialogShelf_layout_root)
            val tvCancel = view.findViewById<TextView>(R.id.dialogShelf_tv_cancel)
            val tvAddShelf = view.findViewById<TextView>(R.id.dialogShelf_tv_addShelf)
            val ivIcon = view.findViewById<ImageView>(R.id.dialogShelf_iv_icon)

            layout.background = QUtils.getGradientDrawable(context, 10, R.color.white)
            val simpleLayoutParams = ivIcon.layoutParams
            // The icon is 21% of the screen width and 1.32 times as tall as it is wide. For
            // example, 1080 px gives 226 by 298 px. The params are edited before the view is
            // attached, so the new size is used at its first layout.
            simpleLayoutParams.width = (0.21F * ScreenUtils.getDmWidth()).toInt()
            simpleLayoutParams.height = (simpleLayoutParams.width * 1.32F).toInt()
            QUtils.loadImage(
                ivIcon,
                pic,
                GlideRoundedCornersTransform(context, 4F, GlideRoundedCornersTransform.CornerType.RIGHT)
            )
            // Outlined white pill: radius 17, with a 1-wide border in R.color.search_all_ranking4.
            // The confirm button gets a filled theme-color pill to contrast with it.
            tvCancel.background = QUtils.getGradientDrawable(
                context,
                17,
                R.color.white,
                1,
                R.color.search_all_ranking4
            )
            tvAddShelf.background = QUtils.getGradientDrawable(context, 17, R.color.theme_color)

            tvCancel.setOnClickListener {
                window.dismiss()
                onclick.click(0)
            }

            tvAddShelf.setOnClickListener {
                window.dismiss()
                onclick.click(1)
            }
            window.setOnDismissListener(MyDismiss(activity))
            window.width = ScreenUtils.getDmWidth() - QUtils.dip2px(activity, 76F)
            window.height = ViewGroup.LayoutParams.WRAP_CONTENT
            window.isFocusable = true
            window.setBackgroundDrawable(ColorDrawable(0x00000000))
            window.animationStyle = R.style.sign_pop_anim
            window.showAtLocation(activity.window.decorView, Gravity.CENTER, -1, -1)

        }


        /**
         * Generic confirm popup that fills the whole screen. Cancel reports 0 and confirm reports
         * 1, each after dismiss.
         */
        fun commonConfirmPop(activity: Activity, title: String, textHint: String, onclick: OnClick) {
            QUtils.setBackgroundAlpha(0.7f, activity)
            val context: Context = activity
            val view = LayoutInflater.from(context).inflate(R.layout.dialog_common_confirm, null)
            val window = PopupWindow(view)
            val layout: LinearLayout = view.findViewById(R.id.dialogShelf_layout_root)
            val tvCancel = view.findViewById<TextView>(R.id.dialog_cancel)
            val tvConfirm = view.findViewById<TextView>(R.id.dialog_confirm)
            val tvTitle = view.findViewById<TextView>(R.id.tv_title)
            val tvHint = view.findViewById<TextView>(R.id.tv_hint)
            val layoutInner = view.findViewById<RelativeLayout>(R.id.layout)

            layout.background = QUtils.getGradientDrawable(context, 10, R.color.white)
            tvTitle.text = title
            tvHint.text = textHint
            tvCancel.background = QUtils.getGradientDrawable(
                context,
                17,
                R.color.white,
                1,
                R.color.search_all_ranking4
            )
            tvConfirm.background = QUtils.getGradientDrawable(context, 17, R.color.theme_color)

            tvCancel.setOnClickListener {
                window.dismiss()
                onclick.click(0)
            }

            tvConfirm.setOnClickListener {
                window.dismiss()
                onclick.click(1)
            }
            // Giving layoutInner a click listener makes it clickable. Touches on it are consumed
            // there and do not pass on to its parent views.
            layoutInner.setOnClickListener {
                // 阻止点击内部PopupWindow关闭
            }
            window.setOnDismissListener(MyDismiss(activity))
            // MATCH_PARENT in both directions makes the popup cover the whole screen. No area is
            // left outside it for an outside touch to hit.
            window.width = ViewGroup.LayoutParams.MATCH_PARENT
            window.height = ViewGroup.LayoutParams.MATCH_PARENT
            // Not focusable, so the back key goes to the activity instead of closing this popup.
            // The two buttons are the dismiss paths wired here.
            window.isFocusable = false
            window.setBackgroundDrawable(ColorDrawable(0x00000000))
            window.animationStyle = R.style.sign_pop_anim
            window.showAtLocation(activity.window.decorView, Gravity.CENTER, -1, -1)
        }

        /**
         * Bottom menu with four entries that report 0 to 3 through readMenuClick. The cancel text
         * only dismisses, without calling onClick.
         */
        fun readMenuDialog(activity: Activity, onClick: OnClick) {
            QUtils.setBackgroundAlpha(0.7f, activity)
            val context: Context = activity
            val view = LayoutInflater.from(context).inflate(R.layout.dialog_read_menu, null)
            val window = PopupWindow(view)
            view.findViewById<View>(R.id.readMenu_view1)
                .setOnClickListener { readMenuClick(window, 0, onClick) }
            view.findViewById<View>(R.id.readMenu_view2)
                .setOnClickListener { readMenuClick(window, 1, onClick) }
            view.findViewById<View>(R.id.readMenu_view3)
                .setOnClickListener { readMenuClick(window, 2, onClick) }
            view.findViewById<View>(R.id.readMenu_view4)
                .setOnClickListener { readMenuClick(window, 3, onClick) }
            view.findViewById<TextView>(R.id.readMenu_tv_cancel)
                .setOnClickListener { window.dismiss() }
            val root: ConstraintLayout = view
                .findViewById(R.id.readMenu_root)
            root.background = QUtils.getGradientDrawable(context, 10, R.color.white)
            window.setOnDismissListener(MyDismiss(activity))
            window.width =  ViewGroup.LayoutParams.MATCH_PARENT
            window.height = ViewGroup.LayoutParams.WRAP_CONTENT
            window.isFocusable = true
            window.setBackgroundDrawable(ColorDrawable(0x00000000))
            window.animationStyle = R.style.sign_pop_anim
            window.showAtLocation(
                activity.window.decorView,
                Gravity.BOTTOM, -1, -1
            )
        }

        /**
         * Dismisses before notifying, so the dismiss listener restores the alpha before
         * onClick.click runs.
         */
        private fun readMenuClick(popupWindow: PopupWindow, position: Int, onClick: OnClick) {
            popupWindow.dismiss()
            onClick.click(position)
        }


        /**
         * Both buttons dismiss, and operation picks the one that reports. When it is false, only
         * submit calls click(0); when it is true, only cancel calls click(0). A null click reports
         * nothing.
         */
        fun titleMessageWindow(
            activity: Activity,
            title: String?,
            message: String?,
            btNames: Array<String>?,
            click: OnClick?,
            operation: Boolean
        ) {
            QUtils.setBackgroundAlpha(0.7f, activity)
            val context: Context = activity
            val view = LayoutInflater.from(context).inflate(R.layout.dialog_title_message, null)
            val window = PopupWindow(view)
            val tvTitle = view.findViewById<TextView>(R.id.dialogTitle_title)
            val tvMessage = view.findViewById<TextView>(R.id.dialogTitle_message)
            val tvSubmit = view.findViewById<TextView>(R.id.dialogTitle_submit)
            val tvCancel = view.findViewById<TextView>(R.id.dialogTitle_cancel)
            val layoutRoot = view.findViewById<LinearLayout>(R.id.dialogTitle_layout_root)
            layoutRoot.background = QUtils.getGradientDrawable(context, 10, R.color.white)
            tvTitle.text = title
            tvMessage.text = message
            // When btNames is given, it must hold at least two entries: index 0 labels submit and
            // index 1 labels cancel. When it is null, the labels from the layout stay.
            if (btNames != null) {
                tvSubmit.text = btNames[0]
                tvCancel.text = btNames[1]
            }
            tvCancel.background = QUtils.getGradientDrawable(
                context,
                17,
                R.color.white,
                1,
                R.color.search_all_ranking4
            )
            tvSubmit.background = QUtils.getGradientDrawable(context, 17, R.color.theme_color)
            tvSubmit.setOnClickListener {
                window.dismiss()
                if (!operation) {
                    click?.click(0)
                }
            }
            tvCancel.setOnClickListener {
                window.dismiss()
                if (operation) {
                    click?.click(0)
                }
            }
            // MyOnDismissListener has the same body as MyDismiss, so the alpha is restored to 1
            // here too.
            window.setOnDismissListener(MyOnDismissListener(activity))
            // The width comes from ScreenSizeUtils rather than ScreenUtils, minus the same 76dp
            // margin used by the shelf and purchase popups.
            window.width = ScreenSizeUtils.getInstance(context)
                .screenWidth - QUtils.dip2px(activity, 76F)
            window.height = ViewGroup.LayoutParams.WRAP_CONTENT
            window.isFocusable = true
            window.setBackgroundDrawable(ColorDrawable(0x00000000))
            window.animationStyle = R.style.sign_pop_anim
            window.showAtLocation(activity.window.decorView, Gravity.CENTER, -1, -1)
        }

        /**
         * 是否操作弹出框
         */
        fun IsOperation(activity: Activity?, title: String, suretext: String?, click: OnClick) {
            // With a null activity, nothing is shown and click is never called.
            if (null == activity) {
                return
            }
            val builder = AlertDialog.Builder(activity)
            // An empty title skips setTitle, so the dialog shows only the message.
            if (title.isNotEmpty()){
                builder.setTitle(title)
            }
            builder.setMessage(suretext)
            builder.setNegativeButton(
                activity.resources
                    .getString(R.string.splashactivity_cancle)
            ) { dialog, which -> dialog.dismiss() }
            // AlertDialog closes itself after a button press, so the positive button only reports
            // 0; the negative button never calls click.
            builder.setPositiveButton(
                activity.resources
                    .getString(R.string.public_sure)
            ) { dialog, which -> click.click(0) }
            builder.create()
            val dialog = builder.create()
            dialog.show()
        }

        /**
         * Message-only popup with no buttons. Because it is focusable, the back key or a touch
         * outside closes it and restores the alpha.
         */
        fun showMessage(activity: Activity, message: String?) {
            QUtils.setBackgroundAlpha(0.7f, activity)
            val context: Context = activity
            val view = LayoutInflater.from(context).inflate(R.layout.dialog_show_message, null)
            val window = PopupWindow(view)
            val tv = view.findViewById<TextView>(R.id.dialogShow_message)
            tv.background = QUtils.getGradientDrawable(context, 8, R.color.white)
            tv.text = message
            window.setOnDismissListener(MyOnDismissListener(activity))
            val instance = ScreenSizeUtils.getInstance(context)
            // The 90dp margin makes it narrower than the 76dp-margin dialogs.
            window.width = instance.screenWidth - QUtils.dip2px(activity, 90F)
            window.height = ViewGroup.LayoutParams.WRAP_CONTENT
            window.isFocusable = true
            window.animationStyle = R.style.sign_pop_anim
            window.setBackgroundDrawable(ColorDrawable(0x00000000))
            window.showAtLocation(activity.window.decorView, Gravity.CENTER, -1, -2)
        }

        /**
         * Shows ruleList as a vertical list under title. The submit button is always made visible
         * and only dismisses; type 2 also shows the tip, and any other value leaves the tip as the
         * layout defines it.
         */
        fun checkRule(activity: Activity, ruleList: MutableList<String>, title: String, type: Int) {
            QUtils.setBackgroundAlpha(0.7f, activity)
            val context: Context = activity
            val view = LayoutInflater.from(context).inflate(R.layout.diaolog_check_rule, null)
            val window = PopupWindow(view)
            val rv = view.findViewById<RecyclerView>(R.id.dialogRule_rv)
            val tvTitle = view.findViewById<TextView>(R.id.dialogRule_tv_title)
            val tvTip = view.findViewById<TextView>(R.id.dialogRule_tv_tip)
            val tvSubmit = view.findViewById<TextView>(R.id.dialogRule_tv_submit)
            val layoutRoot = view.findViewById<LinearLayout>(R.id.dialogRule_layout_root)
            if (type == 2) {
                tvTip.visibility = View.VISIBLE
            }
            tvSubmit.visibility = View.VISIBLE
            tvSubmit.background = QUtils.getGradientDrawable(context, 22, R.color.theme_color)
            tvSubmit.setOnClickListener { window.dismiss() }
            tvTitle.text = title
            tvTitle.background = QUtils.getGradientDrawable(context, 8, R.color.theme_color)
            layoutRoot.background = QUtils.getGradientDrawable(context, 8, R.color.white)
            val manager: LinearLayoutManager =
                LinearLayoutManager(context)
            manager.orientation = RecyclerView.VERTICAL
            // CheckRuleAdapter receives the caller's list as given; this method does not change
            // it.
            val adapter = CheckRuleAdapter(context, ruleList)
            rv.addItemDecoration(SpaceItemDecoration(0, QUtils.dip2px(activity, 10F), 0))
            rv.layoutManager = manager
            rv.adapter = adapter
            window.setOnDismissListener(MyOnDismissListener(activity))
            val instance = ScreenSizeUtils.getInstance(context)
            window.width = instance.screenWidth - QUtils.dip2px(activity, 90F)
            window.height = ViewGroup.LayoutParams.WRAP_CONTENT
            window.isFocusable = true
            window.animationStyle = R.style.sign_pop_anim
            window.setBackgroundDrawable(ColorDrawable(0x00000000))
            window.showAtLocation(activity.window.decorView, Gravity.CENTER, -1, -2)
        }

        /**
         * Passes 1 to QUtils.setBackgroundAlpha when the popup closes, undoing the 0.7 passed when
         * it opened. It holds the activity for as long as the popup's listener does.
         */
        class MyDismiss(private var activity: Activity) : PopupWindow.OnDismissListener {
            override fun onDismiss() {
                QUtils.setBackgroundAlpha(1f, activity)
            }

        }

        /**
         * Same body as MyDismiss; titleMessageWindow, showMessage and checkRule use this one.
         */
        class MyOnDismissListener(private val activity: Activity) : PopupWindow.OnDismissListener {
            override fun onDismiss() {
                QUtils.setBackgroundAlpha(1f, activity)
            }
        }
    }

    /**
     * Single callback for every builder. The meaning of position depends on the caller: 0 or 1 for
     * the two-button popups, 1 for buy, an adapter position for icons, 0 to 3 for the read menu,
     * and always 0 for IsOperation and titleMessageWindow.
     */
    interface OnClick {
        fun click(position: Int)
    }
}
