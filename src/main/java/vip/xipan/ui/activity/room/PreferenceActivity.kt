/*
 * Lets the user toggle lodging preferences from a fixed list and returns the choices to the
 * caller. mSelect holds the selection, keyed by row position as a string. A tap on a row's radio
 * button goes through the adapter's item listener, which toggles the entry, rewrites the
 * comma-joined title and redraws every row. The right-title action returns the selection joined by
 * newlines under "json_bean" with RESULT_OK. initData preselects row 0.
 */
package vip.xipan.ui.activity.room

import android.app.Activity
import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView

import vip.xipan.R
import vip.xipan.ui.activity.BaseActivity
import vip.xipan.ui.adapter.CommonAdapter
import vip.xipan.ui.adapter.MyViewHolder

class PreferenceActivity : BaseActivity() {
    override fun initView() {
        setTitleName("住宿偏好")
        findViewById<RecyclerView>(R.id.recycler_view).layoutManager =
                LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recycler_view).adapter =
                object : CommonAdapter<String>(this, R.layout.item_preference, mList) {
                    override fun setupViewHolder(holder: MyViewHolder, position: Int, item: String) {
                        holder.setText(R.id.tv_name, item)
                        // The colour and the check state are both read from mSelect on each bind,
                        // so a full refresh shows every toggle.
                        holder.setTextColorRes(R.id.tv_name,
                                if (mSelect[position.toString()] == null) R.color.tv_99 else R.color.btn_bg_yellow)
                        holder.setCheck(R.id.btn_radio, mSelect[position.toString()] != null)
                        // The radio click is routed through onItemClickListener, so pressing the
                        // button runs the same toggle as the listener below.
                        holder.setOnClick(R.id.btn_radio, View.OnClickListener {
                            onItemClickListener?.onItemClick(position)
                        })
                    }
                }.addOnItemClickListener(object : CommonAdapter.OnItemClickListener {
                    override fun onItemClick(position: Int) {
                        // This toggles the row. A missing key adds that row's label, and an
                        // existing key removes it. For example, tapping position 2 twice adds key
                        // "2" and then removes it. Row 0 can stay selected together with the
                        // others.
                        if (mSelect[position.toString()] == null) {
                            mSelect[position.toString()] = mList[position]
                        } else {
                            mSelect.remove(position.toString())
                        }
                        findViewById<TextView>(R.id.tv_select_title).text = getSelectStr(",")
                        // A full data-set refresh is used because every row's appearance depends
                        // on mSelect.
                        findViewById<RecyclerView>(R.id.recycler_view).adapter?.notifyDataSetChanged()
                    }
                })
        showRightTitle(true)
        setRightTitleClick("完成", R.color.tv_33, View.OnClickListener {
            val intent = Intent()
            // The caller receives the labels separated by newlines. With nothing selected it
            // receives an empty string.
            intent.putExtra("json_bean", getSelectStr("\n"))
            setResult(Activity.RESULT_OK, intent)
            finish()
        })
    }

    var mList: ArrayList<String> = arrayListOf(
            "无要求", "尽量安排有明窗", "尽量朝南", "尽量朝北", "喜欢安静", "不要端头房", "防潮"
    )
    /**
     * The key is the row position as a string, and the value is that row's label from mList.
     */
    var mSelect: HashMap<String, String> = HashMap()

    // Joins the selected preferences with the given separator
    private fun getSelectStr(ge: String): String {
        // The order follows HashMap iteration, not list order. A separator goes only after a
        // non-blank prefix, so there is none before the first label. With labels A and B selected
        // and ",", the result is "A,B" or "B,A".
        var str = ""
        for (entry in mSelect) {
            str += (if (str.isBlank()) "" else ge) + mSelect[entry.key]
        }
        return str
    }


    override fun initData() {
        // Row 0 starts selected, and the title shows its label, which matches what getSelectStr
        // gives for that single entry.
        mSelect["0"] = mList[0]
        findViewById<TextView>(R.id.tv_select_title).text = mList[0]
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_preference
    }
}
