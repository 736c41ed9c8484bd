/*
 * Lists the device's contact accounts in a dialog as checkable rows, sorted with
 * Accounts.AccountComparator, and keeps the dialog's OK button enabled only while at least one
 * account is checked. Each row's checkbox writes its state straight into its Account object, so
 * the list itself holds the selection, which getEnabledString turns into one string. setDialog
 * must be given the dialog before any row is checked or clicked, since both row listeners read its
 * positive button.
 */
package com.evletix.dialer.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.evletix.dialer.R;
import com.evletix.dialer.classes.Accounts;
import com.evletix.dialer.classes.Accounts.Account;

import java.util.Collections;
import java.util.List;

public class AccountsAdapter extends BaseAdapter{
	private Activity activity;
    private LayoutInflater mInflater;
    private List<Account> list;
	/**
	 * Label of the phone-local account type, compared with each account's type to hide the icon.
	 */
	private String phone;
	/**
	 * Its positive button is enabled or disabled as rows change; stays null until setDialog is
	 * called.
	 */
	private AlertDialog dialog = null;
	
	public AccountsAdapter(Activity context){
		activity = context;
		phone = context.getString(R.string.account_phone);
		// The accounts are sorted once here; setList does not sort.
		list = Accounts.getAccountsNames(activity);
		Collections.sort(list, new Accounts.AccountComparator());
		mInflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public void setDialog(AlertDialog d){
		dialog = d;
	}
	
	/**
	 * Scans the whole list each time; both row listeners use the result to decide the OK button's
	 * state.
	 */
	private int itemsEnabled(){
		int enabledNum = 0;
		for(Account ac:list){
			if(ac.isEnabled()){
				enabledNum++;
			}
		}
		return enabledNum;
	}
	
	static class ViewHolder {
        TextView name;
        TextView desc;
        ImageView icon;
        CheckBox enabled;
    }
	
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Account getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.accounts_item, null);
            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.accountName);
            holder.desc = (TextView) convertView.findViewById(R.id.accountDesc);
            holder.icon = (ImageView) convertView.findViewById(R.id.accountIcon);
            holder.enabled = (CheckBox) convertView.findViewById(R.id.accountEnable);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Account tmp = list.get(position);
        holder.name.setText(tmp.getName());
        holder.desc.setText(tmp.getDescription());
        // The listener is attached before setChecked below so that, on a recycled row, the state
        // change reaches this row's account and not the account the view showed before.
        holder.enabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				tmp.setEnabled(isChecked);
				// The OK button is only usable while at least one account is selected
				Button btnOk = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
				if(btnOk != null){
					if(itemsEnabled()>0){
						btnOk.setEnabled(true);
					}else{
						btnOk.setEnabled(false);
					}
				}	
			}
		});
        holder.enabled.setChecked(tmp.isEnabled());
        
        // Picks the icon by account type: the phone type and the listed sim type show none,
        // com.google shows the Google image, and any type containing facebook in any letter case,
        // such as com.facebook.auth.login, shows the Facebook image.
        String type = tmp.getType();
        if (type.equals(phone)){
            holder.icon.setVisibility(View.GONE);
        }else if (type.equals("com.google")){
            holder.icon.setVisibility(View.VISIBLE);
            holder.icon.setImageResource(R.drawable.google);
        }else if (type.equals("com.anddroid.contacts.sim")){
            holder.icon.setVisibility(View.GONE);
        }else if(type.matches("(?i).*facebook.*")){
			holder.icon.setVisibility(View.VISIBLE);
			holder.icon.setImageResource(R.drawable.facebook);
		}else{
			holder.icon.setVisibility(View.GONE);
        }
        final CheckBox checkBox = holder.enabled;
        // Clicking anywhere on the row toggles the checkbox, which fires the checkbox listener
        // above, so the account is updated and the OK button is checked again.
        convertView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Button btnOk = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
				if(btnOk != null){
					if(itemsEnabled()>0){
						btnOk.setEnabled(true);
					}else{
						btnOk.setEnabled(false);
					}
				}
				checkBox.toggle();
			}
        });
        
        return convertView;

    }
	
	/**
	 * Replaces the list as given, without sorting it or calling notifyDataSetChanged.
	 */
	public void setList(List<Account> cList){
		list = cList;
	}
	
	/**
	 * Flips one account's flag, then notifies so getView rebinds the checkbox to the new state.
	 */
	public void toggle(int pos){
		list.get(pos).setEnabled(!list.get(pos).isEnabled());
		notifyDataSetChanged();
	}

	/**
	 * Joins the names of checked accounts with semicolons in list order, so accounts A, B, C with
	 * A and C checked give A;C. When every account is checked it returns all instead, and an empty
	 * list also gives all because zero checked equals a size of zero.
	 */
	public String getEnabledString() {
		String res="";
		int count=0;
		boolean first=true;
		for (Account acc:list){
			if(acc.isEnabled()){
				count++;
				if(first){
					res += acc.getName();
					first = false;
				}else{
					res += ";" + acc.getName();
				}
			}
		}
		if (count == list.size()){
			res = "all";
		}
		return res;
	}

}
