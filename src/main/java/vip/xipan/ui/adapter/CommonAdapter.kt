/*
 * Base RecyclerView adapter over a list of nullable items: non-null items are bound by the
 * subclass in setupViewHolder, null items become empty rows whose refresh button reports to the
 * child-click listener. Callers load the list with initItems or append with addItems, and each
 * sends the matching change notification. Listeners are read when a tap happens, so they may be
 * set before or after rows are bound.
 */
package vip.xipan.ui.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import vip.xipan.R

/**
 * 通用RecyclerView适配器: a null item is an empty row drawn with emptyLayoutId.
 */
abstract class CommonAdapter<T>(val mContext: Context, private val layoutId: Int, private val emptyLayoutId: Int = 0) :
    RecyclerView.Adapter<MyViewHolder>() {
    private var mItems: MutableList<T?> = ArrayList()
    var onItemClickListener: OnItemClickListener? = null
    var onItemChildClickListener: OnItemChildClickListener? = null

    /**
     * This constructor leaves emptyLayoutId at 0, so null items are inflated with layoutId and
     * simply get no binding.
     */
    constructor(context: Context, layoutId: Int, items: List<T>) : this(context, layoutId) {
        initItems(items)
    }

    abstract fun setupViewHolder(holder: MyViewHolder, position: Int, item: T)

    /**
     * When the cast yields null, as for a null argument, a new ArrayList is used and the adapter
     * starts empty.
     */
    fun initItems(items: List<T>?) {
        // Kept by reference: callers change their list and notify.
        @Suppress("UNCHECKED_CAST")
        mItems = (items as? MutableList<T?>) ?: ArrayList(items.orEmpty())
        notifyDataSetChanged()
    }

    fun addItems(items: List<T>?) {
        // Null or empty input returns early, so no empty range is announced.
        if (items.isNullOrEmpty()) return
        val start = mItems.size
        // The list is the one given to initItems, so this also appends to the caller's list; with
        // 10 items and 5 added, rows 10 to 14 are announced.
        mItems.addAll(items)
        notifyItemRangeInserted(start, items.size)
    }

    /**
     * Returns this so listener setup can be chained after construction.
     */
    fun addOnItemClickListener(listener: OnItemClickListener): CommonAdapter<T> {
        onItemClickListener = listener
        return this
    }

    fun addOnItemChildClickListener(listener: OnItemChildClickListener): CommonAdapter<T> {
        onItemChildClickListener = listener
        return this
    }

    /**
     * Type 1 only when an empty layout was given; otherwise null rows use the normal layout type
     * 0.
     */
    override fun getItemViewType(position: Int) = if (mItems[position] == null && emptyLayoutId != 0) 1 else 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val id = if (viewType == 1) emptyLayoutId else layoutId
        return MyViewHolder(LayoutInflater.from(mContext).inflate(id, parent, false))
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val item = mItems[position]
        if (item == null) {
            // The refresh button may be absent from the layout; its click passes the row's current
            // adapter position, not the bound one.
            holder.mItemView.findViewById<View>(R.id.btn_refresh)?.setOnClickListener {
                onItemChildClickListener?.onItemClick(holder.adapterPosition, it)
            }
            return
        }
        // adapterPosition is read at tap time, so it stays correct after later inserts shift the
        // row.
        holder.mItemView.setOnClickListener { onItemClickListener?.onItemClick(holder.adapterPosition) }
        // Reached only for non-null items, so subclasses never see null.
        setupViewHolder(holder, position, item)
    }

    override fun getItemCount() = mItems.size

    interface OnItemClickListener {
        fun onItemClick(position: Int)
    }

    /**
     * Shares the onItemClick name with the other listener but also receives the tapped child view.
     */
    interface OnItemChildClickListener {
        fun onItemClick(position: Int, view: View)
    }
}
