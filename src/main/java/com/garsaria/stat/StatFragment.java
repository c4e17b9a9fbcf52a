/*
 * Statistics page. onViewInit inflates the input field and result table into the BaseFragment
 * content area. A click on the calculate button parses the numbers, computes count, sum, mean, and
 * population and sample variance and standard deviation, and rebuilds the table with one row per
 * figure. Input errors show a toast and leave the previous results in place.
 */
package com.garsaria.stat;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.syvetra.drawcal.R;
import com.garsaria.math.datatype.Number;
import com.garsaria.ui.base.BaseFragment;

/**
 * 统计页：对输入的一组数(空格或逗号分隔)计算个数、和、平均值、方差和标准差。
 */
public class StatFragment extends BaseFragment implements View.OnClickListener {
	private EditText mData;
	private TableLayout mResult;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("统计");
		setPageName("Stat");
	}

	@Override
	public void onViewInit(Bundle savedInstanceState) {
		super.onViewInit(savedInstanceState);
		setContentView(R.layout.stat_main);
		mData = (EditText) findViewById(R.id.ed_data);
		mResult = (TableLayout) findViewById(R.id.stat_tl_result);
		findViewById(R.id.stat_bt_cal).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		String text = mData.getText().toString().trim();
		if (text.length() == 0) {
			Toast.makeText(getPackageContext(), "请输入数据", Toast.LENGTH_SHORT).show();
			return;
		}
		// Splits on whitespace and on ASCII or full-width commas. A leading comma survives trim,
		// so it yields an empty first item that fails parsing.
		String[] items = text.split("[\\s,，]+");
		double[] data = new double[items.length];
		try {
			for (int i = 0; i < items.length; i++) {
				data[i] = Double.parseDouble(items[i]);
			}
		} catch (NumberFormatException e) {
			Toast.makeText(getPackageContext(), "数据格式不正确", Toast.LENGTH_SHORT).show();
			return;
		}
		int n = data.length;
		double sum = 0;
		for (double d : data) {
			sum += d;
		}
		double mean = sum / n;
		// Squares are summed around the mean in a second pass rather than from a running sum of
		// squares, which keeps precision when values are large and close together.
		double squares = 0;
		for (double d : data) {
			squares += (d - mean) * (d - mean);
		}
		mResult.removeAllViews();
		addRow("个数", String.valueOf(n));
		addRow("总和", Number.format(sum));
		addRow("平均值", Number.format(mean));
		addRow("总体方差", Number.format(squares / n));
		addRow("总体标准差", Number.format(Math.sqrt(squares / n)));
		// Sample figures divide by n-1, so a single value shows "-" instead of dividing by zero.
		// For the input 2 4, the mean is 3 and the squares sum to 2, giving a population variance
		// of 1 and a sample variance of 2.
		addRow("样本方差", n > 1 ? Number.format(squares / (n - 1)) : "-");
		addRow("样本标准差", n > 1 ? Number.format(Math.sqrt(squares / (n - 1))) : "-");
	}

	private void addRow(String name, String value) {
		TableRow row = new TableRow(getPackageContext());
		for (String text : new String[]{name, value}) {
			TextView cell = (TextView) View.inflate(getPackageContext(), R.layout.data_display_textview, null);
			cell.setText(text);
			row.addView(cell);
		}
		mResult.addView(row);
	}
}
