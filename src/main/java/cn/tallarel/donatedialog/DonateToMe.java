/*
 * Shows a chain of three dialogs, each opened by a click in the one before it. The first is the
 * donation dialog built from its layout. The second lists the two donate methods. The third shows
 * the chosen method's QR code and has a button that writes that image as a PNG into the app's
 * external pictures folder. The context given to show is carried through every step and supplies
 * strings, resources, the file location and toasts. The only state is the fixed table of
 * drawables.
 */
package cn.tallarel.donatedialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Donation dialog: the announcement and contact line, then a choice of donate method that shows
 * its QR code, which can be saved as a PNG in the app's pictures folder.
 */
public class DonateToMe {
    /**
     * Indexed by the position clicked in showMethods, so the order here must match that list: 0 is
     * the Alipay entry and 1 is the WeChat entry.
     */
    private static final int[] QR_CODES = {R.drawable.alipay_money_revised, R.drawable.wechat_money_revised};

    public static void show(final Context context) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.title_donate_dialog_donation)
                .setView(LayoutInflater.from(context).inflate(R.layout.layout_donate_dialog, null))
                .setPositiveButton(R.string.title_donate_dialog_donate_methods, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showMethods(context);
                    }
                })
                .show();
    }

    private static void showMethods(final Context context) {
        CharSequence[] methods = {context.getString(R.string.title_donate_dialog_alipay),
                context.getString(R.string.title_donate_dialog_wechat)};
        new AlertDialog.Builder(context)
                .setTitle(R.string.title_donate_dialog_donate_methods)
                .setItems(methods, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the list position of the tapped item, so adding a method means
                        // adding both a label and a drawable at the same index.
                        showQrCode(context, QR_CODES[which]);
                    }
                })
                .show();
    }

    private static void showQrCode(final Context context, final int qrCode) {
        ImageView image = new ImageView(context);
        image.setImageResource(qrCode);
        new AlertDialog.Builder(context)
                .setView(image)
                .setPositiveButton(R.string.title_donate_dialog_save_qr_code, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        saveQrCode(context, qrCode);
                    }
                })
                .show();
    }

    private static void saveQrCode(Context context, int qrCode) {
        // The file is named after the drawable's resource entry, so WeChat's code is saved as
        // wechat_money_revised.png, and saving the same code again overwrites that file.
        File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                context.getResources().getResourceEntryName(qrCode) + ".png");
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), qrCode);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect for this format.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            Toast.makeText(context, R.string.text_donate_dialog_qr_code_saved, Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            // A failed write is reported with the exception's message instead of the saved notice.
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
}
