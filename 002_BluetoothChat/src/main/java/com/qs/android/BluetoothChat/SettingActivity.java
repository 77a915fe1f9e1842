/*
 * Provides a settings screen whose buttons send fixed commands to a connected scanner and which
 * shows the scanner's replies in dialogs. Text commands go through sendMessage, which checks the
 * connection first. Raw byte packets are written straight to the static
 * BluetoothChat.mChatService. Three broadcast receivers are registered in onCreate and
 * unregistered in onDestroy. Each receiver turns one reply broadcast (version, model or battery)
 * into an alert built on this activity. The code relies on BluetoothChat having set mChatService
 * before this screen opens; the activity holds no connection of its own.
 */
package com.qs.android.BluetoothChat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Toast;

public class SettingActivity extends Activity {
	/**
	 * The receiver instances are kept in fields so that onDestroy can unregister exactly the
	 * objects that onCreate registered.
	 */
	ScanBroadcastReceiver_ver scanBroadcastReceiver_ver;
	ScanBroadcastReceiver_stype scanBroadcastReceiver_stype;
	ScanBroadcastReceiver_battery scanBroadcastReceiver_battery;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_layout);
		// 筛选版本查询广播
		scanBroadcastReceiver_ver = new ScanBroadcastReceiver_ver();

		// Each receiver gets its own filter with a single action, so a version reply never reaches
		// the model or battery handler.
		IntentFilter intentFilter_ver = new IntentFilter();
		intentFilter_ver.addAction("com.qs.QS_SCANNER_VERSION");
		registerReceiver(scanBroadcastReceiver_ver, intentFilter_ver);
		// 筛选型号查询广播
		scanBroadcastReceiver_stype = new ScanBroadcastReceiver_stype();

		IntentFilter intentFilter_stype = new IntentFilter();
		intentFilter_stype.addAction("com.qs.QS_SCANNER_STYPE");
		registerReceiver(scanBroadcastReceiver_stype, intentFilter_stype);
		// 电池电量查询广播
		scanBroadcastReceiver_battery = new ScanBroadcastReceiver_battery();

		IntentFilter intentFilter_battery = new IntentFilter();
		intentFilter_battery.addAction("com.qs.QS_SCANNER_BATTERY");
		registerReceiver(scanBroadcastReceiver_battery, intentFilter_battery);

		// Text commands below go through sendMessage and show a not-connected toast when the link
		// is down; the byte-array commands call write directly and skip that check.
		findViewById(R.id.contin_off).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						// 发送关闭连扫指令
						sendMessage("%%CONTIN-OFF");
					}
				});
		findViewById(R.id.contin_on).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 发送打开连扫指令
				sendMessage("%%CONTIN-ON");
			}
		});
		findViewById(R.id.stype).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 发送型号查询指令
				sendMessage("%%CHECK_EUQ");

			}
		});

		findViewById(R.id.firm_ver).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 发送版本查询指令
				sendMessage("%%FIRM-VER");
			}
		});
		findViewById(R.id.bettery_query)
		.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 发送电池查询指令
				sendMessage("%%ELECT-QUANT");
			}
		});
		findViewById(R.id.out_updateModle)
		.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// This sends the same command string as the power_off confirmation below, but with
				// no dialog.
				sendMessage("7e 00 01 02 00 7f");
			}
		});
		findViewById(R.id.beep_off).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 发送关闭提示音的数据包
				byte[] buff = new byte[] { 0x25, 0x25, 0x25, 0x25, 0x25, 0x07,
						(byte) 0xC6, 0x04, 0x08, 0x00, 0x38, 0x00, (byte) 0xFE,
						(byte) 0xEF };
				// This write is not guarded by the connection-state check in sendMessage, so no
				// not-connected toast appears for this button.
				BluetoothChat.mChatService.write(buff);
			}
		});
		findViewById(R.id.beep_on).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 发送打开提示音的数据包
				byte[] buff = new byte[] { 0x25, 0x25, 0x25, 0x25, 0x25, 0x07,
						(byte) 0xC6, 0x04, 0x08, 0x00, 0x38, 0x01, (byte) 0xFE,
						(byte) 0xEE };
				// This packet differs from the beep_off packet only in its twelfth and last bytes.
				BluetoothChat.mChatService.write(buff);
			}
		});
		findViewById(R.id.vib_on).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 打开单震
				sendMessage("%%VIB-ON");
			}
		});
		findViewById(R.id.vib_off).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 关闭单震
				sendMessage("%%VIB-OFF");
			}
		});
		findViewById(R.id.terminator_disable).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						// 禁用结束符
						byte[] buff = new byte[] { 0x25, 0x25, 0x25, 0x25,
								0x25, 0x08, (byte) 0xC6, 0x04, 0x08, 0x00,
								(byte) 0xF2, 0x05, 0x00, (byte) 0xFE, 0x2F };
						// The three terminator packets are identical except for the thirteenth and
						// last bytes.
						BluetoothChat.mChatService.write(buff);
					}
				});
		findViewById(R.id.terminator_crlf).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						// 使用回车换行作为结束符
						byte[] buff = new byte[] { 0x25, 0x25, 0x25, 0x25,
								0x25, 0x08, (byte) 0xC6, 0x04, 0x08, 0x00,
								(byte) 0xF2, 0x05, 0x01, (byte) 0xFE, 0x2E };
						BluetoothChat.mChatService.write(buff);
					}
				});
		findViewById(R.id.terminator_cr).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						// 使用回车作为结束符
						byte[] buff = new byte[] { 0x25, 0x25, 0x25, 0x25,
								0x25, 0x08, (byte) 0xC6, 0x04, 0x08, 0x00,
								(byte) 0xF2, 0x05, 0x02, (byte) 0xFE, 0x2D };
						BluetoothChat.mChatService.write(buff);
					}
				});
		findViewById(R.id.btMode).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// SPP模式
				sendMessage("%%BT-SPP");
			}
		});
		findViewById(R.id.aeMode).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// ALLMEM模式
				sendMessage("%%ALLAEM-SET");

			}
		});
		findViewById(R.id.btNum).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 条码Nocd模式
				sendMessage("%%ALLMEM-ZS");
			}
		});
		findViewById(R.id.btNumUpLoad).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						// 上传条码个数
						sendMessage("%%ALLMEM-SC");

					}
				});
		findViewById(R.id.scanSpeed_two).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						// 高速
						byte[] buff = new byte[] { 0x25, 0x25, 0x25, 0x25,
								0x25, 0x07, (byte) 0xC6, 0x04, 0x08, 0x00, (byte) 0x89,
								0x05, (byte) 0xfe, (byte) 0x99 };
						// The two scan-speed packets differ only in their twelfth and fourteenth
						// bytes; both are 14 bytes long, the same length as the beep packets.
						BluetoothChat.mChatService.write(buff);
					}
				});
		findViewById(R.id.scanSpeed_one).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						// 慢速
						byte[] buff = new byte[] { 0x25, 0x25, 0x25, 0x25,
								0x25, 0x07, (byte) 0xC6, 0x04, 0x08, 0x00, (byte) 0x89,
								0x64, (byte) 0xfe, 0x3a };
						BluetoothChat.mChatService.write(buff);
					}
				});
		findViewById(R.id.reset).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 重启
				sendMessage("%%RESET");

			}
		});
		findViewById(R.id.clearBtMem).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						// 清空缓存
						sendMessage("%%ALLMEM-QC");
					}
				});
		findViewById(R.id.power_off).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The device command is sent only from the dialog's button, so a single tap on
				// power_off cannot send it by accident.
				AlertDialog.Builder builder = new AlertDialog.Builder(
						SettingActivity.this);
				builder.setTitle(getString(R.string.tips));
				builder.setMessage(getString(R.string.power_off_scangun));
				// The "ok" label sits on the negative button, and this button is the one that
				// sends the command.
				builder.setNegativeButton(getString(R.string.ok),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								sendMessage("7e 00 01 02 00 7f");

							}
						});
				// The cancel-labelled positive button has no listener, so it only dismisses the
				// dialog.
				builder.setPositiveButton(getString(R.string.cancel), null);
				builder.show();
			}
		});

	}

	// 发送数据包
	private void sendMessage(String cmd) {

		// The state is checked before the length, so an empty command still shows the toast when
		// the link is down. When connected, an empty command sends nothing.
		if (BluetoothChat.mChatService.getState() != BluetoothChatService.STATE_CONNECTED) {
			Toast.makeText(this, R.string.not_connected, Toast.LENGTH_SHORT)
					.show();
			return;
		}
		// Check that there's actually something to send
		if (cmd.length() > 0) {
			// getBytes() uses the platform default charset; the percent-prefixed commands are
			// plain ASCII, so each character becomes one byte, for example "%%RESET" gives 7
			// bytes.
			byte[] send = cmd.getBytes();
			BluetoothChat.mChatService.write(send);

		}
	}

	/**
	 * The three receivers below have the same shape: read one string extra, append it to a
	 * localized label, and show an alert. The alert is built on SettingActivity.this, and the
	 * context passed to onReceive is not used.
	 */
	class ScanBroadcastReceiver_ver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// If the broadcast carries no "version" extra, getString returns null and the message
			// ends with the text "null".
			String version = intent.getExtras().getString("version");
			AlertDialog.Builder builder = new AlertDialog.Builder(
					SettingActivity.this);
			builder.setTitle(getString(R.string.version));
			builder.setMessage(getString(R.string.current_version_number)
					+ version);
			builder.setNegativeButton(getString(R.string.ok), null);
			builder.show();
		}

	}

	class ScanBroadcastReceiver_stype extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String stype = intent.getExtras().getString("stype");
			AlertDialog.Builder builder = new AlertDialog.Builder(
					SettingActivity.this);
			builder.setTitle(getString(R.string.stype));
			builder.setMessage(getString(R.string.current_stype_number)
					+ stype);
			builder.setNegativeButton(getString(R.string.ok), null);
			builder.show();
		}
	}

	class ScanBroadcastReceiver_battery extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String battery = intent.getExtras().getString("battery");
			AlertDialog.Builder builder = new AlertDialog.Builder(
					SettingActivity.this);
			builder.setTitle(getString(R.string.bettery_query));
			builder.setMessage(getString(R.string.current_bettery_number)
					+ battery);
			builder.setNegativeButton(getString(R.string.ok), null);
			builder.show();
		}
	}

	@Override
	protected void onDestroy() {
		// Each receiver registered in onCreate must be unregistered here, or Android reports the
		// activity as leaking an IntentReceiver when it is destroyed.
		unregisterReceiver(scanBroadcastReceiver_ver);
		unregisterReceiver(scanBroadcastReceiver_stype);
		unregisterReceiver(scanBroadcastReceiver_battery);
		super.onDestroy();
	}

}
