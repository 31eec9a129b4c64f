/*
 * Supplies a list view with a fixed set of question and answer rows, taken from two parallel
 * arrays by row position. getView inflates an expandable row layout that ResourceHelper looks up
 * by name, and caches its child views in a ViewHolder stored as the view's tag so recycled rows
 * skip the lookups. Each bind sets the row's text and hooks its expand listener to flip an arrow
 * drawable between up and down.
 */
package app.faq;

import app.channel.ResourceHelper;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavizo.sdk.ui.expand.ExpandableLayoutItem;
import com.quavizo.sdk.ui.expand.OnExpandListener;

/**
 * 常见问题Adapter
 */

public class FaqListAdapter extends BaseAdapter {
    /**
     * questions and answers are parallel: entry i of each fills row i, so both arrays must keep
     * the same length. getCount reads only questions' length, so a shorter answers array would
     * throw in getView.
     */
    private String[] questions = new String[]{
            "如何联系客服妹纸？",
            "忘记账号怎么办？",
            "忘记密码怎么办？",
            "什么是账号登录保护？",
            "网络加载异常，可能出现的原因？",
    };
    private String[] answers = new String[]{
            "客服-小助手：1000000001\n" +
                    "官方玩家群：100000002\n" +
                    "客服电话：000-00000000",
            "【充值过】提供任意一笔充值订单号给客服为您查询，快速查找到\n" +
                    "【未充值过】提供｛游戏、区服、帐号、角色名｝信息到客服查询，需要一定时间",
            "【绑定手机】通过验证绑定手机号修改找回\n" +
                    "【未绑手机】联系客服申诉找回",
            "长时间未有登录操作的帐号，将进入帐号保护期，此期间无法登录，联系客服解除保护即可",
            "(1)网络信号波动导致加载异常，可点击加载图片重新加载\n" +
                    "(2)网络联机异常，请断开网络重新连接/切换4g或wifi网络后再登录游戏\n" +
                    "(3)重启手机/重启路由/重启猫，再重新登录游戏进行加载\n" +
                    "(4)以上尝试还不行？联系客服为您处理"
    };
    /**
     * Used for inflating rows and resolving resource ids by name for the adapter's whole life.
     */
    private Context context;

    /**
     * A non-empty kefuInfo replaces only the first answer, the contact text, and only in this adapter's
     * own array.
     */
    public FaqListAdapter(Context context, String kefuInfo) {
        this.context = context;
        if (!TextUtils.isEmpty(kefuInfo)) {
            answers[0] = kefuInfo;
        }
    }

    @Override
    public int getCount() {
        // The row count comes from the questions array alone, five entries here.
        return questions.length;
    }

    @Override
    public Object getItem(int position) {
        // Rows are read straight from the arrays by position, so getItem and getItemId are not
        // used to find data.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            // Inflated with a null parent, so the row is not attached here and the list view
            // attaches it itself. Layout and view ids are resolved by type and name through
            // ResourceHelper instead of generated R constants.
            view = LayoutInflater.from(context).inflate(ResourceHelper.getResId(context ,"layout","zq_sdk_item_message_row"), null);
            holder.title = view.findViewById(ResourceHelper.getResId(context, "id", "tv_title"));
            holder.content = view.findViewById(ResourceHelper.getResId(context, "id", "tv_content"));
            holder.arrow = view.findViewById(ResourceHelper.getResId(context, "id", "iv_arrow"));
            holder.row = view.findViewById(ResourceHelper.getResId(context, "id", "row"));
            view.setTag(holder);
        } else {
            // A recycled view already carries the holder set in the first branch, so the
            // findViewById calls run once per inflated view.
            holder = (ViewHolder) view.getTag();
        }
        holder.title.setText(questions[position]);
        holder.content.setText(answers[position]);
        // A new listener is set on every bind and replaces the one left from the view's earlier
        // position. Expanded shows the up arrow, collapsed shows the down arrow.
        holder.row.setOnExpandListener(new OnExpandListener() {

            @Override
            public void onExpand(boolean expanded) {
                if (expanded) {
                    holder.arrow.setImageResource(ResourceHelper.getResId(context ,"drawable","ic_zqsdk_sdk_up"));
                } else {
                    holder.arrow.setImageResource(ResourceHelper.getResId(context,"drawable", "ic_zqsdk_sdk_down"));
                }
            }
        });
        return view;
    }

    /**
     * Holds one row's child views, looked up once when the row is inflated.
     */
    static class ViewHolder {
        public TextView title;
        public TextView content;
        public ImageView arrow;
        public ExpandableLayoutItem row;

        ViewHolder() {
        }

    }
}
