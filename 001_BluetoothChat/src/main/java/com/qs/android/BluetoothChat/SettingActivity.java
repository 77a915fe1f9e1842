/*
 * Lets the user configure a Bluetooth-connected scanner from a screen of buttons. Each button
 * sends one command through the shared connection object BluetoothChat.mChatService. Plain-text
 * commands go through sendMessage, which first checks that the link is connected. Binary
 * configuration frames are built by hand and written straight to mChatService. Version, model and
 * battery results are shown in dialogs by three receivers that are registered in onCreate and
 * unregistered in onDestroy.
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
import android.widget.Toast;

public class SettingActivity extends Activity {
	/**
	 * Each receiver is kept in a field so that onDestroy can unregister the same instance
	 * registered in onCreate.
	 */
	ScanBroadcastReceiver_ver scanBroadcastReceiver_ver;
	ScanBroadcastReceiver_stype scanBroadcastReceiver_stype;
	ScanBroadcastReceiver_battery scanBroadcastReceiver_battery;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_layout);
		
		//注册广播
		scanBroadcastReceiver_ver = new ScanBroadcastReceiver_ver();
		// Each receiver gets its own filter with a single action, so each string extra is read
		// only by the receiver that expects it.
		IntentFilter intentFilter_ver = new IntentFilter();
		intentFilter_ver.addAction("com.qs.QS_SCANNER_VERSION");
		registerReceiver(scanBroadcastReceiver_ver, intentFilter_ver);

		scanBroadcastReceiver_stype = new ScanBroadcastReceiver_stype();
		IntentFilter intentFilter_stype = new IntentFilter();
		intentFilter_stype.addAction("com.qs.QS_SCANNER_STYPE");
		registerReceiver(scanBroadcastReceiver_stype, intentFilter_stype);
		
		scanBroadcastReceiver_battery = new ScanBroadcastReceiver_battery();
		IntentFilter intentFilter_battery = new IntentFilter();
		intentFilter_battery.addAction("com.qs.QS_SCANNER_BATTERY");
		registerReceiver(scanBroadcastReceiver_battery, intentFilter_battery);
		
		//连续模式关闭
		findViewById(R.id.contin_off).setOnClickListener( new View.OnClickListener(){
			public void onClick(View v) {
				// Text commands like this one go through sendMessage, so nothing is written while
				// the link is not connected.
				sendMessage("%%CONTIN-OFF");
			}
		});
		//连续模式打开
		findViewById(R.id.contin_on).setOnClickListener( new View.OnClickListener(){
			public void onClick(View v) {
				sendMessage("%%CONTIN-ON");
			}
		});
		//型号查询
		findViewById(R.id.stype).setOnClickListener( new View.OnClickListener(){
			public void onClick(View v) {
				sendMessage("%%CHECK_EUQ");
			}
		});
		//固件版本查询
		findViewById(R.id.firm_ver).setOnClickListener( new View.OnClickListener(){
			public void onClick(View v) {
				sendMessage("%%FIRM-VER");
			}
		});
		//电量查询
		findViewById(R.id.bettery_query).setOnClickListener( new View.OnClickListener(){
			public void onClick(View v) {
				sendMessage("%%ELECT-QUANT");
			}
		});
		//退出升级模式
		findViewById(R.id.out_updateModle).setOnClickListener( new View.OnClickListener(){
			public void onClick(View v) {
				// This string is sent as its ASCII characters, spaces included, because
				// sendMessage uses getBytes rather than parsing hex.
				sendMessage("7e 00 01 02 00 7f");
			}
		});
		//提示音关闭
		findViewById(R.id.beep_off).setOnClickListener( new View.OnClickListener(){
			public void onClick(View v) {
				// A 14-byte frame holds five 0x25 ('%') bytes, then MDBLen and six more data
				// bytes, then two checksum bytes (high byte first).
				byte[] mByte = new byte[14];
				int start = 0;
				mByte[start++] = 0x25;
				mByte[start++] = 0x25;
				mByte[start++] = 0x25;
				mByte[start++] = 0x25;
				mByte[start++] = 0x25;//%%%%%%
				
				// MDBLen counts itself plus the data bytes up to the checksum: 0x07 here covers
				// MDBLen and the six bytes c6 04 08 00 38 00.
				mByte[start++] = 0x07;//MDBLen
				mByte[start++] = (byte) 0xc6;//MDBID
				mByte[start++] = 0x04;//MDBVaule
				mByte[start++] = 0b1000;
				mByte[start++] = 0x00;
				mByte[start++] = 0x38;
				mByte[start++] = 0x00;
				// The sum from MDBLen on is 0x07+0xC6+0x04+0x08+0x00+0x38+0x00 = 0x111, and
				// 0x10000-0x111 = 0xFEEF. Any change to a data byte must change these two bytes to
				// match.
				mByte[start++] = (byte) 0xfe;//checksum：0x10000减去MDBLen起各字节之和
				mByte[start++] = (byte) 0xef;
				// Binary frames are written directly, without the connected-state check and Toast
				// that sendMessage performs.
				BluetoothChat.mChatService.write(mByte);
			}
		});
		//提示音打开
		findViewById(R.id.beep_on).setOnClickListener( new View.OnClickListener(){
			public void onClick(View v) {
				byte[] mByte = new byte[14];
				int start = 0;
				mByte[start++] = 0x25;
				mByte[start++] = 0x25;
				mByte[start++] = 0x25;
				mByte[start++] = 0x25;
				mByte[start++] = 0x25;
				
				mByte[start++] = 0x07;//MDBLen
				mByte[start++] = (byte) 0xc6;//MDBID
				mByte[start++] = 0x04;//MDBVaule
				mByte[start++] = 0b1000;
				mByte[start++] = 0x00;
				mByte[start++] = 0x38;
				// This is the only data byte that differs from the beep-off frame. Raising it by
				// one raises the sum to 0x112, so the low checksum byte falls from 0xEF to 0xEE.
				mByte[start++] = 0b0001;
				mByte[start++] = (byte) 0xfe;//checksum
				mByte[start++] = (byte) 0xee;
				BluetoothChat.mChatService.write(mByte);
			}
		});
		//震动打开
		findViewById(R.id.vib_on).setOnClickListener( new View.OnClickListener(){
			public void onClick(View v) {
				sendMessage("%%VIB-ON");
			}
		});
		//震动关闭
		findViewById(R.id.vib_off).setOnClickListener( new View.OnClickListener(){
			public void onClick(View v) {
				sendMessage("%%VIB-OFF");
			}
		});
		//结尾符无
		findViewById(R.id.terminator_disable).setOnClickListener( new View.OnClickListener(){
			public void onClick(View v) {
				// This frame has seven data bytes after MDBLen, so it is one byte longer (15) and
				// MDBLen is 0x08.
				byte[] mByte = new byte[15];
				int start = 0;
				mByte[start++] = 0x25;
				mByte[start++] = 0x25;
				mByte[start++] = 0x25;
				mByte[start++] = 0x25;
				mByte[start++] = 0x25;
				
				mByte[start++] = 0x08;//MDBLen
				mByte[start++] = (byte) 0xc6;//MDBID
				mByte[start++] = 0x04;//MDBVaule
				mByte[start++] = 0b1000;
				mByte[start++] = 0x00;
				mByte[start++] = (byte) 0xf2;
				mByte[start++] = 0x05;
				mByte[start++] = 0x00;
				mByte[start++] = (byte) 0xfe;//checksum
				// The sum 0x08+0xC6+0x04+0x08+0x00+0xF2+0x05+0x00 = 0x1D1 gives the checksum
				// 0x10000-0x1D1 = 0xFE2F.
				mByte[start++] = 0x2f;
				BluetoothChat.mChatService.write(mByte);
			}
		});
		//结尾符winodwsCR LF
		findViewById(R.id.terminator_crlf).setOnClickListener( new View.OnClickListener(){
			public void onClick(View v) {
				byte[] mByte = new byte[15];
				int start = 0;
				mByte[start++] = 0x25;
				mByte[start++] = 0x25;
				mByte[start++] = 0x25;
				mByte[start++] = 0x25;
				mByte[start++] = 0x25;
				
				mByte[start++] = 0x08;//MDBLen
				mByte[start++] = (byte) 0xc6;//MDBID
				mByte[start++] = 0x04;//MDBVaule
				mByte[start++] = 0b1000;
				mByte[start++] = 0x00;
				mByte[start++] = (byte) 0xf2;
				mByte[start++] = 0x05;
				// Setting the last data byte to 0x01 makes the sum 0x1D2, so the checksum is
				// 0xFE2E.
				mByte[start++] = 0x01;
				mByte[start++] = (byte) 0xfe;//checksum
				mByte[start++] = 0x2e;
				BluetoothChat.mChatService.write(mByte);
			}
		});
		//结尾符winodwsCR
		findViewById(R.id.terminator_cr).setOnClickListener( new View.OnClickListener(){
			public void onClick(View v) {
				byte[] mByte = new byte[15];
				int start = 0;
				mByte[start++] = 0x25;
				mByte[start++] = 0x25;
				mByte[start++] = 0x25;
				mByte[start++] = 0x25;
				mByte[start++] = 0x25;
				
				mByte[start++] = 0x08;//MDBLen
				mByte[start++] = (byte) 0xc6;//MDBID
				mByte[start++] = 0x04;//MDBVaule
				mByte[start++] = 0b1000;
				mByte[start++] = 0x00;
				mByte[start++] = (byte) 0xf2;
				mByte[start++] = 0x05;
				mByte[start++] = 0x02;
				// With the last data byte 0x02 the sum is 0x1D3, giving 0xFE2D.
				mByte[start++] = (byte) 0xfe;//checksum
				mByte[start++] = 0x2d;
				BluetoothChat.mChatService.write(mByte);
			}
		});
		//工作模式SPP
		findViewById(R.id.btMode).setOnClickListener( new View.OnClickListener(){
			public void onClick(View v) {
				sendMessage("%%BT-SPP");
			}
		});
		//设置默认AE模式
		findViewById(R.id.aeMode).setOnClickListener( new View.OnClickListener(){
			public void onClick(View v) {
				sendMessage("%%ALLAEM-SET");
			}
		});
		//查询已保存的条码数量
		findViewById(R.id.btNum).setOnClickListener( new View.OnClickListener(){
			public void onClick(View v) {
				sendMessage("%%ALLMEM-ZS");
			}
		});
		//手动上传脱机模式条码
		findViewById(R.id.btNumUpLoad).setOnClickListener( new View.OnClickListener(){
			public void onClick(View v) {
				sendMessage("%%ALLMEM-SC");
			}
		});
		//二维扫描模式设置高速模式
		findViewById(R.id.scanSpeed_two).setOnClickListener( new View.OnClickListener(){
			public void onClick(View v) {
				byte[] mByte = new byte[14];
				int start = 0;
				mByte[start++] = 0x25;
				mByte[start++] = 0x25;
				mByte[start++] = 0x25;
				mByte[start++] = 0x25;
				mByte[start++] = 0x25;
				
				mByte[start++] = 0x07;//MDBLen
				mByte[start++] = (byte) 0xc6;//MDBID
				mByte[start++] = 0x04;//MDBVaule
				mByte[start++] = 0b1000;
				mByte[start++] = 0x00;
				mByte[start++] = (byte) 0x89;
				// The sum 0x07+0xC6+0x04+0x08+0x00+0x89+0x05 = 0x167 gives the checksum
				// 0x10000-0x167 = 0xFE99.
				mByte[start++] = 0x05;//p0p1
				mByte[start++] = (byte) 0xfe;//checksum
				mByte[start++] = (byte) 0x99;
				BluetoothChat.mChatService.write(mByte);
			}
		});
		//二维扫描模式设置普通模式
		findViewById(R.id.scanSpeed_one).setOnClickListener( new View.OnClickListener(){
			public void onClick(View v) {
				byte[] mByte = new byte[14];
				int start = 0;
				mByte[start++] = 0x25;
				mByte[start++] = 0x25;
				mByte[start++] = 0x25;
				mByte[start++] = 0x25;
				mByte[start++] = 0x25;
				
				mByte[start++] = 0x07;//MDBLen
				mByte[start++] = (byte) 0xc6;//MDBID
				mByte[start++] = 0x04;//MDBVaule
				mByte[start++] = 0b1000;
				mByte[start++] = 0x00;
				mByte[start++] = (byte) 0x89;
				mByte[start++] = 0x64;
				// Sum from MDBLen on is 0x1C6, so the checksum is 0x10000-0x1C6 = 0xFE3A.
				mByte[start++] = (byte) 0xfe;//checksum
				mByte[start++] = 0x3a;
				BluetoothChat.mChatService.write(mByte);
			}
		});
		//恢复出厂设置
		findViewById(R.id.reset).setOnClickListener( new View.OnClickListener(){
			public void onClick(View v) {
				sendMessage("%%RESET");
			}
		});
		//清空蓝牙内存
		findViewById(R.id.clearBtMem).setOnClickListener( new View.OnClickListener(){
			public void onClick(View v) {
				sendMessage("%%ALLMEM-QC");
			}
		});
		
		//关机
		findViewById(R.id.power_off).setOnClickListener( new View.OnClickListener(){
			public void onClick(View v) {
				// The negative button, labelled with the ok string, sends the command. The
				// positive button, labelled cancel, has a null listener and just closes the
				// dialog.
				new AlertDialog.Builder(SettingActivity.this)
				.setTitle(getString(R.string.tips))
				.setMessage(getString(R.string.power_off_scangun))
				.setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which){
							// The same character string as the exit-upgrade-mode button is sent
							// here, again through sendMessage's connection check.
							sendMessage("7e 00 01 02 00 7f");
						}
					})
				.setPositiveButton(getString(R.string.cancel), null).show();
				
			}
		});
	}
	/**
	 * Writes a text command only when mChatService reports STATE_CONNECTED; otherwise it shows a
	 * Toast and drops the command. An empty string passes the check but writes nothing.
	 */
	private void sendMessage(String message) {
        if (BluetoothChat.mChatService.getState() != BluetoothChatService.STATE_CONNECTED) {
            Toast.makeText(this, R.string.not_connected, Toast.LENGTH_SHORT).show();
            return;
        }
        if (message.length() > 0) {
            // getBytes uses the platform default charset; the command strings are ASCII, which
            // encodes to the same bytes in common default charsets.
            byte[] send = message.getBytes();
            BluetoothChat.mChatService.write(send);
        }
    }
	
	class ScanBroadcastReceiver_ver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// The broadcast must carry extras, because getExtras() is dereferenced directly. A
			// missing "version" key yields null, which string concatenation shows as "null".
			String version = intent.getExtras().getString("version");
			// The dialog is built on SettingActivity.this rather than the receiver's context, so
			// it attaches to this activity's window.
			new AlertDialog.Builder(SettingActivity.this)
			.setTitle(SettingActivity.this.getString(R.string.version))
			.setMessage(SettingActivity.this.getString(R.string.current_version_number) + version)
			.setNegativeButton(SettingActivity.this.getString(R.string.ok), null).show();
		}
		
	}
	
	class ScanBroadcastReceiver_stype extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// The model value is read from the "stype" extra, with the same rules for extras as
			// the version receiver.
			String stype = intent.getExtras().getString("stype");
			new AlertDialog.Builder(SettingActivity.this)
			.setTitle(SettingActivity.this.getString(R.string.stype))
			.setMessage(SettingActivity.this.getString(R.string.current_stype_number) + stype)
			.setNegativeButton(SettingActivity.this.getString(R.string.ok), null).show();
		}
		
	}
	
	class ScanBroadcastReceiver_battery extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// The battery value arrives as a string and is shown as is, without parsing or units.
			String battery = intent.getExtras().getString("battery");
			new AlertDialog.Builder(SettingActivity.this)
			.setTitle(SettingActivity.this.getString(R.string.bettery_query))
			.setMessage(SettingActivity.this.getString(R.string.current_bettery_number) + battery)
			.setNegativeButton(SettingActivity.this.getString(R.string.ok), null).show();
		}
		
	}
	@Override
	protected void onDestroy() {
		//反注册广播
		unregisterReceiver(scanBroadcastReceiver_ver);
		unregisterReceiver(scanBroadcastReceiver_stype);
		unregisterReceiver(scanBroadcastReceiver_battery);
		// super.onDestroy() runs after the receivers are removed, so no broadcast reaches this
		// activity once it is torn down.
		super.onDestroy();
	}
	 
}
