/*
 * Lets the user pick the light theme (code 0) or the dark theme (code 1), stored under
 * "selected_theme_key". Choosing a theme calls applyTheme, which writes the code and recreates the
 * activity only when it differs from the stored one. Picking dark without owning the dark theme
 * product snaps the selection back to light and opens the shop dialog. The shopOpened and
 * purchased flags (purchased is set through onShopDialogEvent) then let onResume apply the dark
 * theme and close the dialog once both are true.
 */
package app.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;

import com.audioRec.pro2.R;

import audiorec.com.gui.main.AudioRecActivity;
import audiorec.com.gui.main.PresenterActivity;

import app.billing.BillingHelper;
import app.billing.DarkThemeProduct;
import app.billing.InAppProduct;
import app.billing.ShopDialogLauncher;
import app.core.AppGlobals;
import app.core.PrefsStore;
import app.files.AppUtils;

public class ChangeThemeDialog extends MessageDialog {

    private LayoutInflater inflater;
    private boolean shopOpened;
    private boolean purchased;

    @Override
    public void onResume() {
        super.onResume();

        // the dark theme was bought through the shop dialog opened from here
        if (shopOpened && purchased) {
            // Both flags are needed, so a purchase event without the shop having been opened here
            // does not switch the theme.
            applyTheme(1);
            dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedState) {

        super.onCreate(savedState);
        inflater = LayoutInflater.from(requireContext());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        View view  = inflater.inflate(R.layout.dialog_change_theme, null, false);
        builder.setView(view);
        RadioButton lightThemeButton, darkThemeButton;
        lightThemeButton = view.findViewById(R.id.lightTheme_radioButton);
        darkThemeButton = view.findViewById(R.id.darkTheme_radioButton);

        int defaultTheme = AppUtils.getProFlag("pro2");
        // Any stored value other than 0 or 1 leaves both buttons unchecked.
        int themeCode = PrefsStore.getInstance().getInt("selected_theme_key", defaultTheme);

        switch (themeCode) {
            case 0: {
                lightThemeButton.setChecked(true);
                break;
            }
            case 1: {
                darkThemeButton.setChecked(true);
                break;
            }
        }

        lightThemeButton.setOnCheckedChangeListener((buttonView, isChecked) -> {

            if (isChecked) {
                applyTheme(0);
            }
        });

        darkThemeButton.setOnCheckedChangeListener((buttonView, isChecked) -> {

            if (!isChecked) {
                return;
            }

            Activity activity = getActivity();

            // Only an AudioRecActivity host gets the purchase check, and any other host leaves
            // dark checked without applying it.
            if (!(activity instanceof AudioRecActivity)) {
                return;
            }

            BillingHelper purchaseManager = ((PresenterActivity) activity).getPurchaseManager();

            if (purchaseManager == null) {
                return;
            }

            if (!purchaseManager.hasProduct(DarkThemeProduct.class)) {

                // Half a second later light is re-checked, which fires its listener, and
                // applyTheme(0) makes no change when the stored code is already 0.
                AppGlobals.handler.postDelayed(() -> lightThemeButton.setChecked(true), 500);

                if (!activity.isFinishing() && !activity.isDestroyed()) {

                    shopOpened = true;
                    ShopDialogLauncher dialog = new ShopDialogLauncher();
                    dialog.setProduct(DarkThemeProduct.class);
                    dialog.show(getActivity().getSupportFragmentManager(), "shop_dialog_fragment");
                }

            } else {
                applyTheme(1);
            }
        });

        // The layout's own button closes the dialog, because the radio listeners have already
        // applied the theme.
        view.findViewById(R.id.positive_button).setOnClickListener(v -> dismiss());

        AlertDialog dialog = builder.create();
        return dialog;
    }

    private void applyTheme(int themeCode) {

        int defaultTheme = AppUtils.getProFlag("pro2");
        int currentTheme = PrefsStore.getInstance().getInt("selected_theme_key", defaultTheme);
        Activity activity = getActivity();

        // Without an attached activity nothing is written.
        if (currentTheme != themeCode && activity != null) {

            PrefsStore.getInstance().putInt("selected_theme_key", themeCode);
            activity.recreate();
        }
    }

    public void onShopDialogEvent(InAppProduct product) {

        if (product instanceof DarkThemeProduct) {
            purchased = true;
        }
    }
}
