/*
 * Binds one review row: the author's name, time, text and avatar, then fills a nested three-column
 * grid with the review's photos. Each photo cell gets its own click handler that opens
 * ShowImgActivity for that single image. The nested layout manager and adapter are rebuilt on
 * every bind, so a recycled row never keeps the previous review's photos.
 */
package vip.xipan.ui.adapter

import android.content.Context
import android.content.Intent
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View

import vip.xipan.App
import vip.xipan.R
import vip.xipan.bean.CommentBean
import vip.xipan.ui.activity.ShowImgActivity

class CommentAdapter(context: Context) : CommonAdapter<CommentBean>(context, R.layout.item_comment) {
    override fun setupViewHolder(holder: MyViewHolder, position: Int, item: CommentBean) {
        holder.setText(R.id.tv_nickname, item.nickname)
        holder.setText(R.id.tv_time, item.createTime)
        holder.setText(R.id.tv_comment, item.content)
        // A WeChat head image is already a full URL (as in UserBean.userImg)
        holder.setImage(R.id.img_header, if (item.headPortraitUrl.indexOf("http") == -1) App.imgBaseUrl + item.headPortraitUrl else item.headPortraitUrl)
        val list = ArrayList<String>()
        // Each comma-separated entry becomes one grid cell; a review without photos has none.
        list.addAll(item.imgUrls.split(',').filter { it.isNotEmpty() })
        val recyclerView = holder.getView<RecyclerView>(R.id.recycler_img_view)
        // With three columns, five photos take two rows, and the second row holds two cells.
        recyclerView?.layoutManager = GridLayoutManager(mContext, 3)
        recyclerView?.adapter = object : CommonAdapter<String>(mContext, R.layout.item_comment_img, list) {
            override fun setupViewHolder(holder: MyViewHolder, position: Int, item: String) {
                // Photo entries are always prefixed with the base URL, while the avatar is first
                // checked for http.
                holder.setImage(R.id.img_header, App.imgBaseUrl + item)
                holder.setOnClick(R.id.img_header, listener = object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        val intent = Intent(mContext, ShowImgActivity::class.java)
                        // ShowImgActivity receives the full address, base URL included, under the
                        // json_bean key.
                        intent.putExtra("json_bean", App.imgBaseUrl + item)
                        mContext.startActivity(intent)
                    }

                })
            }

        }
    }


}
