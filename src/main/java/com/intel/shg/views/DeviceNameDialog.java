/*
 * Lets the user rename a device and change its type. onCreate fills the name box, type label and
 * icon from the given device, and tapping the type row opens a list picker that stores the chosen
 * type. Done hides the keyboard and sends the name and type through the router session for
 * routerId while the host activity shows its progress dialog. On success the dialog runs a score
 * check and dismisses itself; on failure it shows an error and stays open. The context must be a
 * BaseActivity.
 */
package com.intel.shg.views;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.arris.securehomeplatform.R;
import com.intel.shg.SHGApplication;
import com.intel.shg.activities.BaseActivity;
import com.intel.shg.adapters.DeviceSpinnerAdapter;
import com.intel.shg.notification.DeviceUtils2;
import com.intel.shg.notification.ScoreTracker;
import com.intel.shg.notification.SimpleTextWatcher;
import com.zenrivio.shp.error.SdkException;
import com.zenrivio.shp.router.ApiRequest;
import com.zenrivio.shp.router.Device;
import com.zenrivio.shp.router.Device.DeviceType;

public class DeviceNameDialog extends AlertDialog implements View.OnClickListener {

    private ImageView closeButton;
    private Button doneButton;
    private Context context;
    private EditText nameEditBox;
    private TextView selectedTypeText;
    private ImageView deviceImage;
    private View chooseDeviceView;
    private DeviceSpinnerAdapter typeAdapter;
    private String[] deviceNames;
    private Device device;
    /**
     * Null until the user picks a type; saveDevice then falls back to the device's current type.
     */
    private DeviceType selectedType;
    private String routerId;


    public DeviceNameDialog(Context context, Device device, String routerId) {
        super(context);
        this.context = context;
        this.device = device;
        this.routerId = routerId;
    }

    private void showDevicePicker() {
        Builder builder = new Builder(context);
        LayoutInflater inflater = getLayoutInflater();
        View root = inflater.inflate(R.layout.custom_list_dialog, null);
        builder.setView(root);

        final ListView deviceList = root.findViewById(R.id.listViewDevices);
        deviceList.setAdapter(typeAdapter);

        final AlertDialog dialog = builder.show();
        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped position indexes both the key array of listIcons and the device_names
                // array. The label and type agree only when the two orders match.
                String key[] = DeviceUtils2.listIcons.keySet().toArray(new String[DeviceUtils2.listIcons.size()]);
                selectedType = DeviceUtils2.typeFromName(key[position]);
                deviceImage.setImageResource(DeviceUtils2.iconResources.get(key[position]));
                selectedTypeText.setText(deviceNames[position]);
                dialog.dismiss();
            }
        });
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(nameEditBox.getWindowToken(), 0);
    }

    private void saveDevice() {
        ((BaseActivity) context).showProgressDialog();
        SHGApplication.getRouterSession(routerId).devices.editDevice(
                device, nameEditBox.getText().toString(), selectedType != null ? selectedType : device.getDeviceType(), new ApiRequest.ResultListener() {
                    @Override
                    public void onSuccess() {
                        ((BaseActivity) context).hideProgressDialog();
                        ScoreTracker.getInstance().checkScoreChange();
                        DeviceNameDialog.this.dismiss();
                    }

                    @Override
                    public void onFailure(SdkException ex) {
                        ((BaseActivity) context).showErrorMessage(ex, null, context.getString(R.string.msg_fail), false, false);
                    }
                });
    }

    @Override
    public void onClick(View v) {
        // Views are told apart by id, so the three targets need distinct ids.
        if (v.getId() == closeButton.getId()) {
            dismiss();
            return;
        }
        if (v.getId() == doneButton.getId()) {
            hideKeyboard();
            saveDevice();
            return;
        }
        if (v.getId() == chooseDeviceView.getId()) {
            showDevicePicker();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_selection_dialog);
        // AlertDialog sets these flags when its content has no text editor, which keeps the soft
        // keyboard away from the name box. Clearing them lets the box take input, and the next
        // lines open the keyboard with the dialog.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        deviceImage = findViewById(R.id.viewAnimator);
        selectedTypeText = findViewById(R.id.tv_choose);
        closeButton = findViewById(R.id.iv_close);
        doneButton = findViewById(R.id.btn_done);
        nameEditBox = findViewById(R.id.deviceNameEditBox);
        deviceNames = context.getResources().getStringArray(R.array.device_names);
        chooseDeviceView = findViewById(R.id.rel_choose_device);
        typeAdapter = new DeviceSpinnerAdapter(context, deviceNames);
        closeButton.setOnClickListener(this);
        doneButton.setOnClickListener(this);
        chooseDeviceView.setOnClickListener(this);
        if (device.getDisplayName() != null) {
            nameEditBox.setText(device.getDisplayName());
            // With select-all-on-focus the whole name is selected when the box gains focus. The
            // explicit selection puts the cursor after the last character.
            nameEditBox.setSelectAllOnFocus(true);
            nameEditBox.setSelection(device.getDisplayName().length());
        }
        if (device.getDeviceType() != null) {
            // A custom label is set only for non-generic types found in deviceNames. The icon
            // below is set for every non-null type, GENERIC included.
            if (device.getDeviceType() != DeviceType.GENERIC) {
                String name = DeviceUtils2.getCustomTypeName(device.getDeviceType(), deviceNames);
                if (name != null) {
                    selectedTypeText.setText(name);
                }
            }
            String name = DeviceUtils2.getTypeName(device.getDeviceType());
            deviceImage.setImageResource(DeviceUtils2.iconResources.get(name));
        }

        nameEditBox.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // String.matches must match the whole text, so this catches only empty or
                // all-whitespace names: "  " disables Done, while " a" keeps it enabled.
                if (TextUtils.isEmpty(nameEditBox.getText()) || nameEditBox.getText().toString().matches("^\\s*")) {
                    doneButton.setEnabled(false);
                }
            }

            @Override
            public void onTextChanged(CharSequence cs, int start, int before, int count) {
                // onTextChanged runs before afterTextChanged on each edit, so for blank text this
                // enable is undone straight away.
                doneButton.setEnabled(true);
            }
        });
    }

    @Override
    public void show() {
        super.show();
        WindowManager.LayoutParams param = getWindow().getAttributes();
        param.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // The width is the screen width less 30 dp: 1080 px at density 3 gives 990 px.
        param.width = (int) (context.getResources().getDisplayMetrics().widthPixels - DeviceUtils2.dpToPx(context, 30));
        getWindow().setAttributes(param);
    }

}
