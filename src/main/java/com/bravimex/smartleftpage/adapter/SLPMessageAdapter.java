/*
 * Lists text-message search results, with each row showing the sender's avatar and name, the
 * message body and its time, and the search term bolded. updateMessageModel installs new results
 * together with the term that produced them. Binding resolves contact details lazily and writes
 * them back into each result object, so later binds reuse them. A row tap reads the result from
 * the row's tag, opens it with the current term and records the term as a recent search.
 */
package com.bravimex.smartleftpage.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravimex.smartleftpage.R;
import com.bravimex.smartleftpage.bean.SearchMessages;
import com.bravimex.smartleftpage.manager.SLPSearchManager;
import com.bravimex.smartleftpage.slputils.SearchUtils;
import com.bravimex.smartleftpage.ui.slp.SLPLastSearchItem;
import com.bravimex.smartleftpage.utils.PackageUtils;
import com.telmera.smartleftpage.library.provider.contact.ContactProvider;

import java.util.ArrayList;

public class SLPMessageAdapter extends RecyclerView.Adapter<SLPMessageAdapter.SLPMessageViewHolder> {

    private static final String TAG = "SLPMessageAdapter";

    private Context mContext;
    private ContactProvider mContactProvider;
    /**
     * This is the query the results were found with. It stays null until updateMessageModel is
     * first called, and it is passed to every bolding call and to the click action.
     */
    private String mSearch;

    private ArrayList<SearchMessages> mMessageModel;
    private View.OnClickListener mOnClickListener;

    public SLPMessageAdapter(Context context, ArrayList<SearchMessages> model) {
        mContext = context;
        mContactProvider = new ContactProvider(mContext);
        mMessageModel = model;
        mOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag is the bound result, set at the end of onBindViewHolder.
                SearchMessages item = (SearchMessages)view.getTag();
                SLPSearchManager.getInstance().openMessageActivity(item, mSearch);
                // 4: message search type
                SLPSearchManager.getInstance().saveLastSearchKeyword(new SLPLastSearchItem(mSearch, null, 4, null, false));
            }
        };
    }

    public final void updateMessageModel(ArrayList<SearchMessages> model, String search) {
        mSearch = search;
        mMessageModel = model;
        notifyDataSetChanged();
    }

    @Override
    public SLPMessageViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new SLPMessageViewHolder(LayoutInflater.from(mContext).inflate(R.layout.slp_search_message_row, null), mOnClickListener);
    }

    @Override
    public void onBindViewHolder(SLPMessageViewHolder holder, int position) {
        SearchMessages item = getItem(position);

        String address = item.address;
        // The phone-number lookup runs only while contactId is unset. A found id is cached on the
        // item, so each result is looked up once and later binds skip the provider.
        if(item.contactId == null)
            item.contactId = mContactProvider.getContactIdByPhoneNumber(address);
        if(item.contactId != null) {
            Drawable avatar = PackageUtils.getPictureContact(mContext, item.contactId);
            if(avatar != null)
                avatar = PackageUtils.getDrawableRounded(avatar);
            String name = ContactProvider.getContactDisplayName(mContext, item.contactId);
            // Falls back to the raw address when the contact has no display name, and stores the
            // chosen text in item.name for later binds.
            if(name == null)
                name = address;
            item.name = name;
            if(avatar != null)
                holder.mAvatar.setImageDrawable(avatar);
            else
                holder.mAvatar.setImageResource(R.drawable.ico_unknown_contact);
            holder.mLabel.setText(SearchUtils.boldStringWithKey(mContext, name, mSearch));
        }
        if(item.contactId == null) {
            holder.mAvatar.setImageResource(R.drawable.ico_unknown_contact);
        }
        // Whatever the contact branch set, the label ends up as item.name when it is known and
        // otherwise as the address. For example, an unmatched number shows the number itself with
        // the typed digits bolded.
        if(item.name != null)
            holder.mLabel.setText(SearchUtils.boldStringWithKey(mContext, item.name, mSearch));
        else
            holder.mLabel.setText(SearchUtils.boldStringWithKey(mContext, item.address, mSearch));
        holder.mBody.setText(SearchUtils.boldStringWithKey(mContext, item.msg, mSearch));
        holder.mDate.setText(SearchUtils.formatTime(mContext, item.date));
        // Hides the divider only under the last row, for example at position 4 of 5 results.
        holder.mSeparator.setVisibility(position == mMessageModel.size() - 1 ? View.GONE : View.VISIBLE);

        holder.itemView.setTag(item);
    }

    public final SearchMessages getItem(int position) {
        return mMessageModel.get(position);
    }

    @Override
    public int getItemCount() {
        return mMessageModel.size();
    }

    @Override
    public long getItemId(int position) {
        SearchMessages item = getItem(position);
        // The id is the sum of the two numeric keys, so thread 3 and row 40 give 43.
        return item.threadId + item.rowId;
    }

    class SLPMessageViewHolder extends RecyclerView.ViewHolder {

        public ImageView mAvatar;
        public TextView mLabel;
        public TextView mBody;
        public TextView mDate;
        public View mSeparator;

        public SLPMessageViewHolder(View v, View.OnClickListener onClickListener) {
            super(v);

            mAvatar = (ImageView)v.findViewById(R.id.slp_message_search_item_icon);
            mLabel = (TextView)v.findViewById(R.id.slp_message_search_item_label);
            mBody = (TextView)v.findViewById(R.id.slp_message_search_item_body);
            mLabel = (TextView)v.findViewById(R.id.slp_message_search_item_label);
            mDate = (TextView)v.findViewById(R.id.slp_message_search_item_date);
            mSeparator = v.findViewById(R.id.slp_search_message_separator);
            v.setOnClickListener(onClickListener);
        }

    }
}
