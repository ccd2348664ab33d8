/*
 * Renders one row per UserInfo, showing the user's name and rights label, and forwards row taps to
 * an ItemListener. The own user number, fixed at construction, decides which name is drawn bold
 * italic. Each bind installs new click and long-click listeners that carry the bound user's
 * number, so the listener receives user numbers rather than row positions.
 */
package de.eq3.ble.key.android.ui.user;

import res.R;

import app.ui.base.BaseRecyclerAdapter;
import app.ui.base.BaseViewHolder;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import de.eq3.ble.key.android.data.model.keyble.UserInfo;

import java.util.ArrayList;
import java.util.List;

public class UserListAdapter extends BaseRecyclerAdapter {

    private final int ownUserNumber;

    public UserListAdapter(Context context, List items, int ownUserNumber) {
        // A null list becomes an empty one, so the base class always gets a list. UserListActivity
        // passes null and fills the rows later.
        super(context, (items != null) ? items : new ArrayList(), R.layout.user_item);
        this.ownUserNumber = ownUserNumber;
    }

    @Override
    protected UserViewHolder createViewHolder(View view) {
        return new UserViewHolder(view);
    }

    /**
     * This may stay null, and both row listeners check it before calling.
     */
    private ItemListener itemListener;

    public void setItemListener(ItemListener itemListener) {
        this.itemListener = itemListener;
    }

    interface ItemListener {
        void onItemClick(int userNumber, View view);

        void onItemLongClick(int userNumber, String name, View view);
    }

    public class UserViewHolder extends BaseViewHolder {
        TextView nameText;
        TextView rightsText;

        public UserViewHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.user_name);
            rightsText = (TextView) itemView.findViewById(R.id.user_rights);
        }

        @Override
        public void bindData(int position, Object item) {
            bindUser(position, (UserInfo) item);
        }

        /**
         * Holders are recycled, so the typeface is set in both branches to clear whatever the
         * previously bound user left behind.
         */
        public void bindUser(int position, final UserInfo userInfo) {
            // highlight the entry of the user this device is paired as
            if (ownUserNumber == userInfo.getUserNumber()) {
                nameText.setTypeface(null, Typeface.BOLD_ITALIC);
            } else {
                nameText.setTypeface(null, Typeface.NORMAL);
            }
            nameText.setText(userInfo.getUserName());

            switch (userInfo.getUserRightType()) {
                case NO_RIGHTS:
                    rightsText.setText(R.string.rights_none);
                    break;
                case TIMER_DEPENDENT_COMMAND_RIGHTS:
                    rightsText.setText(R.string.rights_timer);
                    break;
                case PERMANENT_COMMAND_RIGHTS:
                    rightsText.setText(R.string.rights_permanent);
                    break;
                case MASTER_RIGHTS:
                    rightsText.setText(R.string.rights_master);
                    break;
            }

            // The click passes nameText as its view, while the long click passes the row itself,
            // which the activity highlights.
            getItemView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemListener != null) {
                        itemListener.onItemClick(userInfo.getUserNumber(), nameText);
                    }
                }
            });
            getItemView().setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (itemListener != null) {
                        itemListener.onItemLongClick(userInfo.getUserNumber(), userInfo.getUserName(),
                                v);
                    }
                    // Returning true consumes the long press, so no plain click follows it.
                    return true;
                }
            });
        }
    }

}
