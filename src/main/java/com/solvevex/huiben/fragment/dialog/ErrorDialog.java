/*
 * A dialog with no title bar and a transparent window that shows one message and an OK button
 * whose click is forwarded to a listener set by the caller. The message view exists only after
 * onCreate, so the dialog must be shown before setMsg is called, either with text or with a
 * numeric result code mapped to a fixed message.
 */
package com.solvevex.huiben.fragment.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.cp.huiben.R;

public class ErrorDialog extends Dialog {

    private TextView mMsg;

    private setErrorOnClick mSetErrorOnClick;
    public interface setErrorOnClick {
        void ErrorOnClick(View view);
    }

    public ErrorDialog(Context context) {
        super(context);
    }

    public ErrorDialog(Context context, int theme) {
        super(context, theme);
    }

    protected ErrorDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //去掉Dialog默认的标题
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // requestWindowFeature must run before any content is set, so it precedes setContentView;
        // the transparent background removes the default dialog frame around the layout.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_error_dialog);

        mMsg = (TextView) findViewById(R.id.msg);
        TextView ok = (TextView) findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // OK never dismisses the dialog by itself; with no listener set, the click does
                // nothing.
                if (mSetErrorOnClick != null) {
                    mSetErrorOnClick.ErrorOnClick(v);
                }
            }
        });
    }

    public void setMsg(String msg) {
        // Before onCreate mMsg is null, so text passed earlier is dropped, not kept for later.
        if (mMsg != null) {
            mMsg.setText(msg);
        }
    }

    public void setMsg(int code) {
        // Codes not listed, for example 999, hit default and leave msg empty, which clears the
        // text shown.
        String msg = "";
        switch (code) {
            case 0:
                msg = "成功";
                break;
            case 100:
                msg = "服务器异常";
                break;
            case 200:
                msg = "微信认证失败";
                break;
            case 10:
                msg = "签名错误";
                break;
            case 11:
                msg = "请求参数不完整";
                break;
            case 12:
                msg = "请求参数格式不合法";
                break;
            case 300:
                msg = "用户尚未激活，需要前往公众号激活兑换码";
                break;
            case 301:
                msg = "用户帐号已过期，需重新购买";
                break;
            case 302:
                msg = "尚未关注“云书汇”公众号";
                break;
            case 303:
                msg = "微信号已和其他设备绑定，当前设备无法登录";
                break;
            case 304:
                msg = "微信认证已过期，需要重新发起微信认证，该错误由APP自行处理即可";
                break;
            case 305:
                msg = "帐号或密码错误（用于虚拟登录）";
                break;
            default:
                break;
        }

        if (mMsg != null) {
            mMsg.setText(msg);
        }
    }

    public void setErrorOnClick(setErrorOnClick _setErrorOnClick) {
        mSetErrorOnClick = _setErrorOnClick;
    }
}
