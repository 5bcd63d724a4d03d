/*
 * Builds the scrolling license screen in code. A status line, a key field and buttons start key
 * activation or a license check, continue work, save a backup or update the app. The AppLicense
 * and Runnable objects passed in do the actual work. refresh must be called whenever the license
 * state changes, so that the status text, the enabled controls and the continue button stay in
 * sync with it. updateStatus shows update progress from a JSON string.
 */
package ru.selnolia.field;

import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

final class LicenseScreen extends ScrollView {
    private final TextView status;
    private final TextView updateStatus;
    private final EditText key;
    private final Button activate;
    private final Button check;
    private final Button back;

    LicenseScreen(FieldActivity activity,AppLicense license,Runnable backup,
                  Runnable update,Runnable continueWork){
        super(activity);
        setBackgroundColor(0xFFF4F2ED);
        setFillViewport(true);
        LinearLayout layout=new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        // 24 dp converted to pixels. For example, density 2.0 gives 48 px, used as padding on all
        // sides.
        int pad=(int)(24*getResources().getDisplayMetrics().density);
        layout.setPadding(pad,pad,pad,pad);
        addView(layout);

        TextView heading=new TextView(activity);
        heading.setText("КлёстAR · Поле\nЛицензия");
        heading.setTextSize(26);
        layout.addView(heading);

        status=new TextView(activity);
        status.setTextSize(17);
        status.setPadding(0,pad,0,pad);
        // A polite live region lets accessibility services announce new status text without
        // interrupting the user.
        status.setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_POLITE);
        layout.addView(status);

        TextView note=new TextView(activity);
        note.setText("Для телефона нужен отдельный ключ FRK от разработчика. Ключ привязывается к этому устройству. После проверки можно работать без интернета до 14 дней, в пределах срока лицензии.");
        layout.addView(note);

        key=new EditText(activity);
        key.setSingleLine(true);
        key.setHint("Ключ активации FRK");
        key.setInputType(InputType.TYPE_CLASS_TEXT|
                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // No suggestions and no autofill, so the typed key is not learned by the keyboard or
        // stored by an autofill service.
        key.setImportantForAutofill(IMPORTANT_FOR_AUTOFILL_NO);
        layout.addView(key);

        activate=button(layout,"Активировать ключ",()->{
            String value=key.getText().toString();
            // The field is cleared before the request, so the key does not remain on screen
            // afterwards.
            key.setText("");
            license.request(value);
        });
        // The check sends an empty string instead of a key.
        check=button(layout,"Проверить лицензию",()->license.request(""));
        back=button(layout,"Продолжить работу",continueWork);
        button(layout,"Сохранить резервную копию данных",backup);
        button(layout,"Обновить приложение",update);
        updateStatus=new TextView(activity);
        updateStatus.setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_POLITE);
        layout.addView(updateStatus);

        TextView machineText=new TextView(activity);
        // machineText can be selected, so the device code can be copied and sent.
        machineText.setText("Код устройства:\n"+license.machine);
        machineText.setTextIsSelectable(true);
        machineText.setPadding(0,pad,0,0);
        layout.addView(machineText);
    }

    private Button button(LinearLayout parent,String text,Runnable action){
        Button value=new Button(getContext());
        value.setText(text);
        value.setOnClickListener(view->action.run());
        parent.addView(value);
        return value;
    }

    void refresh(AppLicense license){
        status.setText(license.message());
        boolean busy=license.busy();
        // While the license is busy, new activation and check requests are blocked.
        activate.setEnabled(!busy);
        check.setEnabled(!busy);
        key.setEnabled(!busy);
        // GONE removes the continue button from the layout entirely while use is not allowed.
        back.setVisibility(license.allowed()?VISIBLE:GONE);
    }

    void updateStatus(String value){
        try{
            // The JSON must contain message and percent. For example,
            // {"message":"Loading","percent":40} is shown as "Loading 40%".
            JSONObject update=new JSONObject(value);
            updateStatus.setText(update.getString("message")+" "+update.getInt("percent")+"%");
        }catch(JSONException error){
            // Malformed progress is ignored.
        }
    }
}
