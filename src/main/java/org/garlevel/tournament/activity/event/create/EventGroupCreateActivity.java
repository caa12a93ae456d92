/*
 * Runs a form that builds one tournament group, either new or edited, and returns it to the
 * calling activity as JSON. The group covers its name, variant, pairing, price, time control, sex,
 * score, birth-date and level limits, and up to 13 round start times. Every picker and focus
 * handler writes straight into the shared group object and then calls refreshView, which redraws
 * all fields from it, so the views never hold state of their own. The OK action first moves focus
 * away so pending name and price edits are committed, then runs submit and, if every check passes,
 * returns the type, index and group JSON.
 */
package org.garlevel.tournament.activity.event.create;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Toast;

import com.synodor.library.dialog.TwoValueSelectDialog;
import com.jzxiang.pickerview.TimePickerDialog;
import com.jzxiang.pickerview.listener.OnDateSetListener;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.garlevel.tournament.R;
import org.garlevel.tournament.app.BaseActivity;
import org.garlevel.tournament.event.EventEntry;
import org.garlevel.tournament.event.EventEntry.Group;
import org.garlevel.tournament.game.GameUtil;
import org.garlevel.tournament.util.DateTimePickers;
import org.garlevel.tournament.util.FormatUtil;

public class EventGroupCreateActivity extends BaseActivity implements View.OnFocusChangeListener {

    /**
     * Parallel id tables: entry n is round n's row, its time field and its remove button. Each
     * needs exactly 13 entries to match the loops and the 13-slot view arrays below.
     */
    private final static int[] LAY_IDS = new int[]{R.id.layRound0, R.id.layRound1, R.id.layRound2, R.id.layRound3,
            R.id.layRound4, R.id.layRound5, R.id.layRound6, R.id.layRound7, R.id.layRound8, R.id.layRound9,
            R.id.layRound10, R.id.layRound11, R.id.layRound12};
    private final static int[] EDIT_IDS = new int[]{R.id.editRound0, R.id.editRound1, R.id.editRound2, R.id.editRound3,
            R.id.editRound4, R.id.editRound5, R.id.editRound6, R.id.editRound7, R.id.editRound8, R.id.editRound9,
            R.id.editRound10, R.id.editRound11, R.id.editRound12};
    private final static int[] BTN_IDS = new int[]{R.id.btnRound0, R.id.btnRound1, R.id.btnRound2, R.id.btnRound3,
            R.id.btnRound4, R.id.btnRound5, R.id.btnRound6, R.id.btnRound7, R.id.btnRound8, R.id.btnRound9,
            R.id.btnRound10, R.id.btnRound11, R.id.btnRound12};

    private View layout;
    private EditText editName;
    private EditText editPairing;
    private TextInputLayout layPairing;
    /**
     * Sized 13 to match the round cap enforced in the add-button handler; the round list must
     * never grow past this or refreshView would index out of range.
     */
    private View[] layRounds = new View[13];
    private EditText[] editRounds = new EditText[13];
    private View[] btnRounds = new View[13];
    private View btnAdd;
    private EditText editTimeControl;
    private EditText editScore;
    private EditText editSex;
    private EditText editBron0;
    private EditText editBron1;
    private EditText editLevel0;
    private EditText editLevel1;
    private EditText editVariant;
    private EditText editPrice;
    private TextInputLayout layName;
    private TextInputLayout layVariant;
    private TextInputLayout layPrice;
    private TextInputLayout layTimeControl;
    private TextInputLayout laySex;
    private TextInputLayout layScore;
    private TextInputLayout layBron0;
    private TextInputLayout layBron1;
    private TextInputLayout layLevel0;
    private TextInputLayout layLevel1;

    /**
     * The model being edited; for an edit launch it is replaced by the group decoded from the
     * intent.
     */
    private Group group;
    /**
     * Both are in milliseconds: startTime is the event start and prepare the gap required between
     * rounds, and both feed the default round times and the checks in submit.
     */
    private long startTime, prepare;

    /**
     * New-group launch: type 0 and request code 3073, so the result carries type 0 and no index.
     */
    public static void start(Activity activity, long startTime, long prepare) {
        Intent intent = new Intent(activity, EventGroupCreateActivity.class);
        intent.putExtra("type", 0);
        intent.putExtra("startTime", startTime);
        intent.putExtra("prepare", prepare);
        activity.startActivityForResult(intent, 3073);
    }

    /**
     * Edit launch: type 1 and request code 3074, and the index is echoed back in the result so the
     * caller knows which group to replace.
     */
    public static void start(Activity activity, int index, Group group, long startTime, long prepare) {
        Intent intent = new Intent(activity, EventGroupCreateActivity.class);
        intent.putExtra("type", 1);
        intent.putExtra("index", index);
        intent.putExtra("startTime", startTime);
        intent.putExtra("prepare", prepare);
        intent.putExtra("group", EventEntry.group2Json(group));
        activity.startActivityForResult(intent, 3074);
    }

    /**
     * Must run before setView, whose refreshView call uses these views. Each round field and
     * remove button is tagged with its row number so the shared listeners can tell which round
     * they belong to.
     */
    @Override
    public void findView() {
        super.findView();
        setContentView(R.layout.activity_event_group_create);

        layout = findViewById(R.id.layout);

        editName = findViewById(R.id.editName);
        editPrice = findViewById(R.id.editPrice);
        editTimeControl = findViewById(R.id.editTimeControl);
        editSex = findViewById(R.id.editSex);
        editScore = findViewById(R.id.editScore);
        editBron0 = findViewById(R.id.editBron0);
        editBron1 = findViewById(R.id.editBron1);
        editLevel0 = findViewById(R.id.editLevel0);
        editLevel1 = findViewById(R.id.editLevel1);
        editPairing = findViewById(R.id.editPairing);
        editVariant = findViewById(R.id.editVariant);

        layName = findViewById(R.id.layName);
        layPairing = findViewById(R.id.layPairing);
        layVariant = findViewById(R.id.layVariant);
        layPrice = findViewById(R.id.layPrice);
        layTimeControl = findViewById(R.id.layTimeControl);
        laySex = findViewById(R.id.laySex);
        layScore = findViewById(R.id.layScore);
        layBron0 = findViewById(R.id.layBron0);
        layBron1 = findViewById(R.id.layBron1);
        layLevel0 = findViewById(R.id.layLevel0);
        layLevel1 = findViewById(R.id.layLevel1);

        btnAdd = findViewById(R.id.btnAdd);

        for (int n = 0; n < 13; n++) {
            layRounds[n] = findViewById(LAY_IDS[n]);
            editRounds[n] = findViewById(EDIT_IDS[n]);
            editRounds[n].setTag(n);
            editRounds[n].setOnClickListener(editListener);
            editRounds[n].setOnFocusChangeListener(editFocusListener);
            btnRounds[n] = findViewById(BTN_IDS[n]);
            btnRounds[n].setTag(n);
            btnRounds[n].setOnClickListener(removeListener);
        }
    }

    @Override
    public void setView() {
        super.setView();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close);
        // Fallbacks when the extras are absent: start 30 minutes from now and a 5-minute
        // preparation gap.
        startTime = getIntent().getLongExtra("startTime", System.currentTimeMillis() + 30 * 60 * 1000);
        prepare = getIntent().getLongExtra("prepare", 5 * 60 * 1000);
        group = new Group();
        int type = getIntent().getIntExtra("type", 0);
        // A new group gets an empty round list, because refreshView and the add button call size()
        // on it; an edit discards the fresh Group and uses the decoded one.
        if (type == 0) {
            group.setRounds(new ArrayList<Long>());
        } else {
            String json = getIntent().getStringExtra("group");
            group = EventEntry.json2Group(json);
        }
        refreshView();
    }

    @Override
    public void setConnectView() {
        super.setConnectView();
        setActionBarTitle(R.string.group_create);
    }

    /**
     * Rewrites every field from group after any change. Variant goes through GameUtil.getVariantId
     * to an array index, while pairing is used directly as the index. Price is stored in
     * hundredths, so 1250 is formatted from 12.5, and time control shows as time+add, e.g. "10+5".
     */
    public void refreshView() {
        editName.setText(group.getName());
        editVariant.setText(getResources().getStringArray(R.array.variant_types)[GameUtil.getVariantId(group
                .getVariant())]);
        editPairing.setText(getResources().getStringArray(R.array.pairing_types)[group.getPairing()]);
        editPrice.setText(FormatUtil.df_0_00.format(group.getPrice() / 100.0));
        editTimeControl.setText(String.format("%d+%d", group.getTime(), group.getAdd()));
        editSex.setText(FormatUtil.getSex(group.getSex(), getString(R.string.non)));
        editScore.setText(FormatUtil.getScore(group.getMinScore(), group.getMaxScore(), getString(R.string.non)));
        editBron0.setText(FormatUtil.getBron(group.getMinBron(), getString(R.string.non)));
        editBron1.setText(FormatUtil.getBron(group.getMaxBron(), getString(R.string.non)));
        editLevel0.setText(FormatUtil.getLevel(group.getMinLevel(), getString(R.string.non)));
        editLevel1.setText(FormatUtil.getLevel(group.getMaxLevel(), getString(R.string.non)));

        List<Long> list = group.getRounds();
        // Rows up to the list size show their formatted time and the rest are hidden, so the rows
        // on screen always match the list by position.
        for (int n = 0; n < 13; n++) {
            if (n < list.size()) {
                editRounds[n].setText(DateFormat.format(getString(R.string.date_format_date_time), list.get(n)));
                layRounds[n].setVisibility(View.VISIBLE);
            } else {
                layRounds[n].setVisibility(View.GONE);
            }
        }
    }


    // 设置控件监听
    @Override
    public void setListener() {
        super.setListener();
        editPairing.setOnClickListener(this);
        editVariant.setOnClickListener(this);
        editTimeControl.setOnClickListener(this);
        editScore.setOnClickListener(this);
        editSex.setOnClickListener(this);
        editBron0.setOnClickListener(this);
        editBron1.setOnClickListener(this);
        editLevel0.setOnClickListener(this);
        editLevel1.setOnClickListener(this);
        btnAdd.setOnClickListener(this);

        editPairing.setOnFocusChangeListener(this);
        editVariant.setOnFocusChangeListener(this);
        editName.setOnFocusChangeListener(this);
        editTimeControl.setOnFocusChangeListener(this);
        editScore.setOnFocusChangeListener(this);
        editSex.setOnFocusChangeListener(this);
        editBron0.setOnFocusChangeListener(this);
        editBron1.setOnFocusChangeListener(this);
        editLevel0.setOnFocusChangeListener(this);
        editLevel1.setOnFocusChangeListener(this);
        editPrice.setOnFocusChangeListener(this);
    }

    /**
     * The tag is unboxed into an int, so List.remove(int) removes by index, not by value. Later
     * rounds shift down one place, and the redraw puts them back onto rows whose tags match their
     * new positions.
     */
    View.OnClickListener removeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = (Integer) v.getTag();
            group.getRounds().remove(position);
            refreshView();
        }
    };

    View.OnClickListener editListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            editRoundTime((Integer) v.getTag());
        }
    };

    /**
     * Opening the picker on focus as well as on click means a tap that only focuses the field
     * still shows the picker.
     */
    View.OnFocusChangeListener editFocusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                editRoundTime((Integer) v.getTag());
            }
        }
    };

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.editVariant:
                showVariantMenu();
                break;
            case R.id.editPairing:
                showPairingMenu();
                break;
            case R.id.editTimeControl:
                showTimeControlDialog();
                break;
            case R.id.editSex:
                showSexMenu();
                break;
            case R.id.editScore:
                showScoreDialog();
                break;
            case R.id.editBron0:
                showBronDialog(false);
                break;
            case R.id.editBron1:
                showBronDialog(true);
                break;
            case R.id.editLevel0:
                showLevelMenu(false);
                break;
            case R.id.editLevel1:
                showLevelMenu(true);
                break;
            case R.id.btnAdd:
                // Taking focus off the text fields fires their focus-change handlers, so a
                // half-typed name or price is committed before the list changes.
                layout.requestFocus();
                List<Long> list = group.getRounds();
                if (list.size() >= 13) {
                    Toast.makeText(this, "比赛轮次不能多于13轮", Toast.LENGTH_LONG).show();
                    return;
                }
                if (list.isEmpty()) {
                    // The first round defaults to startTime plus 31 minutes, one minute past the
                    // 30-minute minimum that submit() enforces.
                    list.add(startTime + 30 * 60 * 1000 + 60 * 1000);
                } else {
                    // Each new round defaults to the previous one plus roundTime plus prepare plus
                    // one minute, one minute over the gap submit requires. With a 40-minute round
                    // and 5-minute prepare, the new round starts 46 minutes after the previous
                    // one.
                    long time = group.getRoundTime() + prepare + 60 * 1000;
                    list.add(list.get(list.size() - 1) + time);
                }
                refreshView();
                break;
        }
    }

    /**
     * Name and price are committed on any focus change, whether gained or lost, while the picker
     * fields open their picker only on gaining focus. An empty error string is set to clear the
     * field's previous error on any change.
     */
    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        switch (view.getId()) {
            case R.id.editName:
                layName.setError("");
                group.setName(editName.getText().toString());
                refreshView();
                break;
            case R.id.editPairing:
                if (hasFocus) {
                    showPairingMenu();
                }
                break;
            case R.id.editVariant:
                if (hasFocus) {
                    showVariantMenu();
                }
                break;
            case R.id.editPrice:
                layPrice.setError("");
                String text = editPrice.getText().toString();
                // Parsing goes through BigDecimal so decimal input converts without binary
                // rounding before the shift to hundredths.
                if (TextUtils.isEmpty(text)) {
                    group.setPrice(0);
                } else {
                    // Price is kept in hundredths and truncated, not rounded. "12.5" becomes 1250,
                    // "19.99" 1999 and "12.345" 1234. An empty field, or one with no number such as
                    // ".", stores 0.
                    int price;
                    try {
                        price = new BigDecimal(text).movePointRight(2).intValue();
                    } catch (NumberFormatException e) {
                        price = 0;
                    }
                    group.setPrice(price);
                }
                refreshView();
                break;
            case R.id.editSex:
                laySex.setError("");
                if (hasFocus) {
                    showSexMenu();
                }
                break;
            case R.id.editTimeControl:
                layTimeControl.setError("");
                if (hasFocus) {
                    showTimeControlDialog();
                }
                break;
            case R.id.editScore:
                layScore.setError("");
                if (hasFocus) {
                    showScoreDialog();
                }
                break;
            case R.id.editBron0:
                layBron0.setError("");
                layBron1.setError("");
                if (hasFocus) {
                    showBronDialog(false);
                }
                break;
            case R.id.editBron1:
                layBron0.setError("");
                layBron1.setError("");
                if (hasFocus) {
                    showBronDialog(true);
                }
                break;
            case R.id.editLevel0:
                layLevel0.setError("");
                layLevel1.setError("");
                if (hasFocus) {
                    showLevelMenu(false);
                }
                break;
            case R.id.editLevel1:
                layLevel0.setError("");
                layLevel1.setError("");
                if (hasFocus) {
                    showLevelMenu(true);
                }

                break;
        }
    }

    /**
     * Each item id is the index into pairing_types and is stored as the pairing value unchanged,
     * the same index refreshView reads back. Pairing 1 gets its own round-count rule in submit.
     */
    private void showPairingMenu() {
        PopupMenu popup = new PopupMenu(this, editPairing, Gravity.START);
        String[] pairings = getResources().getStringArray(R.array.pairing_types);
        for (int n = 0; n < pairings.length; n++) {
            popup.getMenu().add(0, n, n, pairings[n]);
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                group.setPairing(item.getItemId());
                refreshView();
                return true;
            }
        });
        popup.show();
    }

    /**
     * Item ids are indexes into variant_types; GameUtil.getVariantValue turns them into the stored
     * variant, the reverse of the getVariantId call in refreshView.
     */
    private void showVariantMenu() {
        PopupMenu popup = new PopupMenu(this, editVariant, Gravity.START);
        String[] variants = getResources().getStringArray(R.array.variant_types);
        for (int n = 0; n < variants.length; n++) {
            popup.getMenu().add(0, n, n, variants[n]);
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                group.setVariant(GameUtil.getVariantValue(item.getItemId()));
                refreshView();
                return true;
            }
        });
        popup.show();
    }

    /**
     * Base minutes range from 1 to 60 and increment from 0 to 60, and both pickers start at the
     * current values.
     */
    private void showTimeControlDialog() {
        TwoValueSelectDialog.create(this, R.string.time_control, "+", 1, 60, group.getTime(), null, 0, 60, group
                .getAdd(), null, new TwoValueSelectDialog.onTwoValueSelectedListener() {
            @Override
            public void onTwoValueSelected(DialogInterface dialog, int first, int second) {
                group.setTime(first);
                group.setAdd(second);
                refreshView();
            }
        });
    }

    /**
     * Menu positions map to stored codes in reverse order: none is 3, male is 2 and female is 1.
     * FormatUtil.getSex decodes the same codes for display.
     */
    private void showSexMenu() {
        PopupMenu popup = new PopupMenu(this, editSex, Gravity.START);
        popup.getMenu().add(0, 0, 0, getString(R.string.non));
        popup.getMenu().add(0, 1, 1, getString(R.string.male));
        popup.getMenu().add(0, 2, 2, getString(R.string.female));
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case 0:
                        group.setSex(3);
                        break;
                    case 1:
                        group.setSex(2);
                        break;
                    case 2:
                        group.setSex(1);
                        break;
                }
                refreshView();
                return true;
            }
        });
        popup.show();
    }

    /**
     * Picker position 0 means no limit (-1) and position p means (p-1)*100, so positions 0 to 31
     * cover no limit and 0 to 3000. A stored 1500 opens at 1500/100+1 = 16 and maps back to 1500.
     * A stored 1550 also opens at 16, so confirming saves 1500.
     */
    private void showScoreDialog() {
        NumberPicker.Formatter formatter = new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return value == 0 ? (getString(R.string.non)) : (String.valueOf((value - 1) * 100));
            }
        };
        TwoValueSelectDialog.create(this, R.string.limit_score, "~", 0, 31, group.getMinScore() < 0 ? 0 : (group.getMinScore
                () / 100 + 1), formatter, 0, 31, group.getMaxScore() < 0 ? 0 : (group.getMaxScore() / 100 + 1),
                formatter, new TwoValueSelectDialog.onTwoValueSelectedListener() {
                    @Override
                    public void onTwoValueSelected(DialogInterface dialog, int first, int second) {
                        group.setMinScore(first == 0 ? -1 : (first - 1) * 100);
                        group.setMaxScore(second == 0 ? -1 : (second - 1) * 100);
                        refreshView();
                    }
                });
    }

    /**
     * which chooses the upper bound (maxBron) when true and the lower bound when false; the same
     * value picks the field that is read, the one that is written and the one the dialog edits.
     */
    private void showBronDialog(boolean which) {

        // birth dates are stored as yyyyMMdd with a 1-based month
        int bron = which ? group.getMaxBron() : group.getMinBron();
        // No limit is stored as -1, so the dialog then starts at today's date packed in the same
        // form.
        if (bron == -1) {
            Calendar calendar = Calendar.getInstance();
            bron = calendar.get(Calendar.YEAR) * 10000 + (calendar.get(Calendar.MONTH) + 1) * 100 + calendar
                    .get(Calendar.DAY_OF_MONTH);
        }

        // DatePicker months are 0-based, so the month is shifted up by one when packing here and
        // down by one when unpacking for the dialog's initial values below.
        DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                int bron = year * 10000 + (month + 1) * 100 + dayOfMonth;
                if (which) {
                    group.setMaxBron(bron);
                } else {
                    group.setMinBron(bron);
                }
                refreshView();
            }
        }, bron / 10000, bron / 100 % 100 - 1, bron % 100);
        dialog.show();
    }

    /**
     * Item 0 is no limit and item n+1 is level n, so subtracting one stores -1 for none and the
     * level index otherwise. which picks the upper bound when true.
     */
    private void showLevelMenu(boolean which) {
        String[] levels = getResources().getStringArray(R.array.levels);
        PopupMenu popup = new PopupMenu(this, which ? editLevel1 : editLevel0, Gravity.START);
        popup.getMenu().add(0, 0, 0, getString(R.string.non));
        for (int n = 0; n < levels.length; n++) {
            popup.getMenu().add(0, n + 1, n + 1, levels[n]);
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (which) {
                    group.setMaxLevel(item.getItemId() - 1);
                } else {
                    group.setMinLevel(item.getItemId() - 1);
                }
                refreshView();
                return true;
            }
        });
        popup.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_ok, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Home leaves through onBackPressed with no result set. OK returns a result only when submit
     * passes, and otherwise keeps the screen open with the errors shown.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_ok:
                // Moves focus off the name and price fields so their focus handlers copy the typed
                // text into group before it is checked.
                layout.requestFocus();
                if (submit()) {
                    Intent data = new Intent();
                    int type = getIntent().getIntExtra("type", 0);
                    data.putExtra("type", type);
                    if (type == 1) {
                        data.putExtra("index", getIntent().getIntExtra("index", 0));
                    }
                    data.putExtra("group", EventEntry.group2Json(group));
                    setResult(RESULT_OK, data);
                    finish();
                }
                break;
        }
        return true;
    }

    /**
     * Field checks do not stop at the first failure, so every bad field gets its error at once;
     * round problems are shown as toasts instead. A -1 on either side of a range means no limit
     * and skips that check.
     */
    private boolean submit() {
        boolean success = true;
        if (TextUtils.isEmpty(group.getName())) {
            layName.setError(getString(R.string.error_event_group_name_empty));
            success = false;
        }
        // Price is in hundredths, so the allowed range is 1000 to 100000, i.e. 10.00 to 1000.00.
        if (group.getPrice() < 1000) {
            layPrice.setError(getString(R.string.error_event_group_price_low));
            success = false;
        } else if (group.getPrice() > 100000) {
            layPrice.setError(getString(R.string.error_event_group_price_high));
            success = false;
        }
        // Score and birth-date ranges need min strictly below max, while the level check further
        // down allows min equal to max.
        if (group.getMinScore() != -1 && group.getMaxScore() != -1 && group.getMinScore() >= group
                .getMaxScore()) {
            layScore.setError(getString(R.string.error_event_group_score));
            success = false;
        }
        if (group.getMinBron() != -1 && group.getMaxBron() != -1 && group.getMinBron() >= group
                .getMaxBron()) {
            layBron0.setError(getString(R.string.error_event_group_bron));
            success = false;
        }
        if (group.getMinLevel() != -1 && group.getMaxLevel() != -1 && group.getMinLevel() > group
                .getMaxLevel()) {
            layLevel0.setError(getString(R.string.error_event_group_level));
            success = false;
        }
        if (group.getRounds() == null || group.getRounds().isEmpty()) {
            Toast.makeText(this, R.string.error_event_group_round_empty, Toast.LENGTH_LONG).show();
            success = false;
        } else if (group.getPairing() == 1 && group.getRounds().size() != 3) {
            Toast.makeText(this, "Q赛有且只有三轮比赛", Toast.LENGTH_LONG).show();
            success = false;
        } else {
            List<Long> rounds = group.getRounds();
            // The first round must start at least 30 minutes after startTime; the default of 31
            // minutes in the add-button handler passes this.
            if (rounds.get(0) < startTime + 30 * 60 * 1000) {
                Toast.makeText(this, R.string.error_event_group_round_first, Toast.LENGTH_LONG).show();
                success = false;
            } else {
                // Every consecutive pair must be at least roundTime + prepare apart, and the first
                // short gap returns false at once. Rounds out of order give a negative gap and
                // also fail. The message shows time/60000 + 1 minutes, so a 45-minute minimum
                // reads as 46.
                long time = group.getRoundTime() + prepare;
                for (int n = 1; n < rounds.size(); n++) {
                    if (rounds.get(n) - rounds.get(n - 1) < time) {
                        Toast.makeText(this, String.format(getString(R.string.error_event_group_round), time /
                                (60 * 1000) + 1), Toast.LENGTH_LONG).show();
                        return false;
                    }
                }
            }
        }
        return success;
    }

    /**
     * Opens a date-time picker titled with the 1-based round number and preset to that round's
     * stored time. The chosen time replaces the entry at the same index and the list is not
     * re-sorted, so the order is only checked later in submit.
     */
    private void editRoundTime(final int position) {
        DateTimePickers.create(this, String.format(getString(R.string.round_no_), position + 1), group.getRounds().get
                (position), new OnDateSetListener() {
                @Override
                public void onDateSet(TimePickerDialog timePickerView, long millseconds) {
                    group.getRounds().set(position, millseconds);
                    refreshView();
                }
            }
        );
    }

}
