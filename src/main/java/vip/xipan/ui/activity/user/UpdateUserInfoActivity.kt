/*
 * Lets a logged-in user change their avatar and nickname and sends each change to the server.
 * initData loads the current user from App.usetInfo and shows the name, vip level and avatar.
 * Picking a picture (request code 21) or a name from the dialog stores it in selectImgPath or
 * selectName and reveals the right-hand "完成" button. Tapping that button compresses and uploads
 * the picture and posts the name, each only if its pending value is non-blank, then clears that
 * value and hides the button on a code-0 response.
 */
package vip.xipan.ui.activity.user

import android.content.Intent
import android.text.TextUtils
import android.view.View

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.wildma.pictureselector.PictureSelector

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.File

import kotlinx.android.synthetic.main.activity_update_userinfo.*

import okhttp3.MultipartBody
import okhttp3.RequestBody

import top.zibin.luban.Luban
import top.zibin.luban.OnCompressListener

import vip.xipan.App
import vip.xipan.R
import vip.xipan.bean.ResponseBean
import vip.xipan.bean.UserBean
import vip.xipan.network.RetrofitManager
import vip.xipan.ui.activity.BaseActivity
import vip.xipan.ui.dialog.UpdateNameDialog
import vip.xipan.utils.AppUtil
import vip.xipan.utils.BitmapUtil
import vip.xipan.utils.LogUtil
import vip.xipan.utils.UiUtil

class UpdateUserInfoActivity : BaseActivity() {

    /**
     * Pending avatar path; null or blank means no new picture. It is set in onActivityResult and
     * reset to empty after a successful upload.
     */
    var selectImgPath : String ? = ""

    var mUpdateNameDialog : UpdateNameDialog? = null;

    /**
     * Pending nickname; blank means no change is waiting to be sent.
     */
    var selectName : String = "";
    /**
     * Current user, copied in initData; its id is sent as a string with both requests.
     */
    var mUserBean : UserBean? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_update_userinfo
    }

    override fun initView() {
        setTitleName("修改个人资料")
        // The picture branch and the name branch are independent, so one tap can send both
        // requests, each showing its own toast.
        setRightTitleClick("完成",R.color.tv_33,View.OnClickListener {
            if (selectImgPath!=null&&!selectImgPath!!.isBlank()){
                //压缩图片
                Luban.with(this).load(selectImgPath!!)
                        .ignoreBy(200)
                        .setTargetDir(BitmapUtil.getPath())
                        .filter{path->
                            !(TextUtils.isEmpty(path) || path.toLowerCase().endsWith(".gif"))
                        }
                        .setCompressListener(object : OnCompressListener {

                            override fun onStart() {
                                showLoading()
                            }

                            override fun onSuccess(file : File?) {
                                LogUtil.i(TAG + "压缩完成" + file?.path)

                                var builder = MultipartBody.Builder()
                                builder.setType(MultipartBody.FORM)

                                // The form has two parts, "id" and "file", and the file body is
                                // created with no media type.
                                builder.addFormDataPart("id", mUserBean?.id.toString())
                                builder.addFormDataPart("file", file?.name,
                                        RequestBody.create(null, file))
                                var body = builder.build();
                                RetrofitManager.getApiService()
                                        .headPhotoUpload(body)
                                        .subscribeOn(Schedulers.io())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe({responseBean ->
                                            dismissLoading()
                                            if (responseBean.code == 0) {
                                                // Clearing the path stops a later tap from uploading
                                                // the same picture again.
                                                selectImgPath = ""
                                                UiUtil.showToast("修改成功")
                                                // The button is hidden as soon as this request
                                                // succeeds, even if the name request from the same
                                                // tap is still running.
                                                showRightTitle(false)
                                            } else {
                                                UiUtil.showToast(AppUtil.showError(responseBean.code))
                                            }
                                        }, {error ->
                                            dismissLoading()
                                            UiUtil.showToast(error.message)
                                        }
                                        )

                            }

                            override fun onError(e: Throwable?) {
                                // Only the loading view is dismissed here, so selectImgPath keeps
                                // its value and tapping again retries the upload.
                                LogUtil.i(TAG + "压缩过程出现问题" + e?.message)
                                dismissLoading()
                            }

                        }).launch()
            }

            if (!selectName.isBlank()){
                // This request shows no loading view of its own, yet its error handler still calls
                // dismissLoading.
                RetrofitManager.getApiService().updateInfo(mUserBean?.id.toString(),selectName)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({responseBean : ResponseBean<Any> ->
                            if (responseBean.code ==0){
                                UiUtil.showToast("修改成功")
                                selectName = ""
                                showRightTitle(false)
                            }else{
                                UiUtil.showToast(AppUtil.showError(responseBean.code))
                            }
                        },
                                {error : Throwable ->
                                    dismissLoading()
                                    UiUtil.showToast(error.message)
                                })

            }
        })
        showRightTitle(false)
        layout_name.setOnClickListener({
            // The dialog is created on first use and then reused. Its click listener reads the
            // chosen name from the clicked view's tag and shows it before anything is sent.
            if (mUpdateNameDialog==null){
                mUpdateNameDialog = UpdateNameDialog(this)
                mUpdateNameDialog?.setViewClick(View.OnClickListener {v : View ->
                    selectName = v.tag.toString()
                    tv_name.text = selectName
                    showRightTitle(true)
                })
            }
            mUpdateNameDialog?.show()

        })

        layout_user_img.setOnClickListener({
            // The 21 here must match the request code that onActivityResult checks.
            PictureSelector.create(this, 21)
                    .selectPicture(false, 200, 200, 1, 1)

        })
    }

    override fun initData() {
        mUserBean = App.usetInfo
        // Without a user, the method returns before any view is filled, so the screen keeps its
        // layout defaults.
        if (mUserBean == null) {
            UiUtil.showToast("请先登录...")
            return;
        }
        tv_name.text = mUserBean?.nickName
        // For example, vip 3 is shown as "vip3".
        tv_vip.text = "vip${mUserBean?.vip}"


        Glide.with(this)
                .load(mUserBean?.userImg)
                .apply(RequestOptions().error(R.mipmap.ic_user_default_img).placeholder(R.mipmap.ic_user_default_img))
                .into(iv_user_img)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        //结果回调
        if (requestCode == 21) {
            if (data != null) {
                // A null intent is skipped, and resultCode is not checked. The chosen path is
                // previewed right away, but nothing is uploaded until 完成 is tapped.
                selectImgPath = data.getStringExtra(PictureSelector.PICTURE_PATH)
                Glide.with(this)
                        .load(selectImgPath)
                        .apply(RequestOptions().error(R.mipmap.ic_default_img).placeholder(R.mipmap.ic_default_img))
                        .into(iv_user_img)
                showRightTitle(true)

            }


        }


    }

}
