/*
 * Uploads a user-chosen file to a connected Bluetooth device through a protocol driven by the
 * device's replies. Once a file is picked and confirmed, a background task splits it into 128-byte
 * chunks while the start frame is sent and mRun_start checks each second for its echo. The
 * broadcast receiver reads each device reply and, depending on the shared type field, marks the
 * start echo, sends the next chunk as hex text, or checks the end-frame echo. After the last chunk
 * the end frame goes out and mRun_complete checks for its echo. index, type and the answer flags
 * are shared by the handler runnables, the receiver and the dialogs.
 */
package com.qs.android.BluetoothChat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.qs.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;

public class UpDateActivity extends Activity{
	private static final int REQUEST_EXTERNAL_STORAGE = 1;
	private static String[] PERMISSIONS_STORAGE = {
		    "android.permission.READ_EXTERNAL_STORAGE",
		    "android.permission.WRITE_EXTERNAL_STORAGE" };
	private static int FILE_SELECT_CODE = 1000;
	private EditText menage_et;
	private TextView tv_download_state;
	String updateFilePath1 = null;
	private ProgressBar pb_download = null;
	/**
	 * Filled by UpdateThread; index points at the next chunk to send, and barNum holds the chunk
	 * total used for the progress bar.
	 */
	ArrayList<byte[]> chunks = new ArrayList<byte[]>();
	int chunkSize = 128;
	int barNum = 0;
	/**
	 * Set in onCreate to keep no fraction digits, so the progress text is a whole-number percent
	 * that Integer.valueOf can parse.
	 */
	NumberFormat numberFormat = NumberFormat.getInstance();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_layout);
		menage_et = findViewById(R.id.menage_et);
		pb_download = findViewById(R.id.pb_download);
		tv_download_state = findViewById(R.id.tv_download_state);
		numberFormat.setMaximumFractionDigits(0);
		findViewById(R.id.update).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				menage_et.setText("");
				pb_download.setProgress(0);
				tv_download_state.setText(getString(R.string.please_input_text));
				showFileChooser();
			}
		});
		findViewById(R.id.send_update).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Sends the start frame without the trailing newline that sendMessage_(0) adds,
				// then tells the user to restart.
				sendMessage_Update("7e 00 01 01 01 7f");
				showTipDialog(UpDateActivity.this, getString(R.string.please_restart));
			}
		});
		
		scanBroadcastReceiver = new ScanBroadcastReceiver();
		IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.qs.QS_SCANNER_UPDATE");
        // From Android 13 the receiver is registered as not exported, so broadcasts from other
        // apps do not reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        	this.registerReceiver(scanBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
        	this.registerReceiver(scanBroadcastReceiver, intentFilter);
        }
	}
	ScanBroadcastReceiver scanBroadcastReceiver;
	class ScanBroadcastReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			if(bundle == null){
				return;
			}
			String msg = bundle.getString("backdate");
			if(msg == null){
				return;
			}
			Log.e("应答数据", "应答数据1"+msg);
			switch(type){
			case 0:
				// The echo of the start frame; mRun_start then sends the first chunk.
				if(msg.equals("7e 00 01 01 01 7f")){
					unswer_start = true;
				}
				break;
			case 1:
				// Any reply advances the transfer, and its content is not checked. With 3 chunks,
				// the replies after chunks 0 and 1 send the next chunk; the reply after chunk 2
				// finds index 3, resets index and sends the end frame.
				if(msg.length() >= 0){
					if(index < chunks.size()){
						sendMessage_(1);
					}else{
						index = 0;
						sendMessage_(2);
						handler.post(mRun_complete);
					}
				}
				break;
			case 2:
				// A matching end echo shows the success dialog through sendMessage_(4), which sets
				// type back to 0. Any other reply clears the flag, so mRun_complete keeps
				// checking.
				if(msg.equalsIgnoreCase("7e 00 01 02 00 7f")){
					unswer_complete = true;
					sendMessage_(4);
				}else{
					unswer_complete = false;
				}
				break;
			}
		}
	}
	private void showFileChooser() {
		// Any MIME type may be chosen; CATEGORY_OPENABLE limits the results to content that can be
		// opened as a stream.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(Intent.createChooser(intent, "Select a File to Upload"), FILE_SELECT_CODE);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, "Please install a File Manager.", 
                    Toast.LENGTH_SHORT).show();
        }
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled chooser is ignored.
		if(requestCode == FILE_SELECT_CODE && resultCode == RESULT_OK){
			 Uri uri = data.getData();
			 // The Uri is resolved to a path that later code opens with File and FileInputStream;
			 // a null path ends here with a toast.
			 updateFilePath1 = FileUtils.getPath(this, uri);
			 if(updateFilePath1 == null){
				 Toast.makeText(this, "file error",Toast.LENGTH_SHORT).show();
			 }else{
				 showIsUpdateDialog(updateFilePath1);
			 }
		}
	}
	
	private void showIsUpdateDialog(final String updateFilePath) {
		if(updateFilePath == null || updateFilePath.equals("")){
			return;
		}
		final File file = new File(updateFilePath);
		if(file == null || !file.exists()){
			Toast.makeText(UpDateActivity.this, getString(R.string.not_file),Toast.LENGTH_SHORT).show();
			return;
		}
		showMessage(getString(R.string.file_path)+updateFilePath);
		new AlertDialog.Builder(UpDateActivity.this)  
        .setTitle(getString(R.string.update_data))  
        .setMessage(getString(R.string.update_path) + updateFilePath)    
        .setPositiveButton(getString(R.string.update),   
            new DialogInterface.OnClickListener() {  
                public void onClick(DialogInterface dialog, int which) {  
                	showMessage(getString(R.string.updateing));
                	// Chunking runs in the background alongside the start handshake; the first
                	// chunk is read only after the start echo arrives.
                	new UpdateThread().execute(file);
                	// Resets the resend count so this session gets its own three retries.
                	sendNum_start = 0;
                	// A new session starts at the first chunk and waits for its own start reply.
                	index = 0;
                	unswer_start = false;
        			sendMessage_(0);
        			// post runs mRun_start right away on the main thread, and it then reschedules
        			// itself each second.
        			handler.post(mRun_start);
                }  
            })  
        .setNegativeButton(getString(R.string.cancel), null)  
        .show();  
	}
	
	class UpdateThread extends AsyncTask<File, Integer, Integer>{
		protected void onPreExecute() {
			super.onPreExecute();
		};
		@Override
		protected Integer doInBackground(File... params) {
			if(!BluetoothChat.isConnect){
				// Views change on the UI thread only.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showMessage(getString(R.string.not_connect));
					}
				});
				return 0;
			}
			try {
				// Each upload starts from an empty list.
				chunks.clear();
				// Reads the path saved in onActivityResult, not the File passed to execute.
				byte[] bt = readFile(updateFilePath1);
				// The loop runs length/128+1 times. For 300 bytes that gives 3 chunks: 0-128,
				// 128-256 and the 44-byte tail 256-300.
				for(int i = 0;i<(bt.length/chunkSize+1);i++){
					if(chunkSize*(i+1) >= bt.length){
						chunks.add( Arrays.copyOfRange(bt, chunkSize*i, bt.length));
					}else{
						chunks.add( Arrays.copyOfRange(bt, chunkSize*i, chunkSize*(i+1)));
					}
				}
				barNum = chunks.size();
			} catch (IOException e) {
				e.printStackTrace();
				// No chunks: stop waiting for the start reply and report the failure.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						handler.removeCallbacks(mRun_start);
						// sendMessage_(3) shows the failure dialog and sets type back to 0.
						sendMessage_(3);
					}
				});
			}
			return 0;
		}
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
		};
	}
	/**
	 * 格式化，将byte数组格式化为 16进制
	 * @param buf byte数组
	 * @return 16进制
	 */
	public static String format(byte[] buf) {
		// Writes each byte as two lowercase hex digits followed by a space, then adds a final
		// newline, so bytes 0x7e and 0x01 become "7e 01 " plus a newline.
		StringBuilder sb = new StringBuilder();
		int wrap = 0;
		for (byte b : buf) {
			if (wrap % 16 == 0) {
				wrap++;
			} 
			sb.append(String.format("%02x ", b));
			if (wrap %16 == 0)
				sb.append("\n");
		}
		sb.append("\n");
		return sb.toString();
	}
	/**
	 * 读取文件为byte数组
	 * @param path 文件路径
	 * @return byte数组
	 * @throws IOException 文件不存在
	 */
	public static byte[] readFile(String path) throws IOException {
     	InputStream in = new FileInputStream(path);
     	// The buffer is sized by available() and filled by a single read call, and the stream is
     	// closed afterwards.
     	byte[] bt = new byte[in.available()];
     	in.read(bt);
     	in.close();
     	return bt;
	}
	/**
	 * type selects how the receiver treats the next reply: 0 for the start echo, 1 for a chunk
	 * acknowledgement, 2 for the end echo.
	 */
	int type = 0;
	int index = 0;
	/**
	 * Drives the protocol by stage code and records the stage in type: 0 sends the start frame, 1
	 * the next chunk, 2 the end frame, 3 reports failure, 4 reports success. Any other value shows
	 * a failure toast.
	 */
	public void sendMessage_(int what){
		switch (what) {
		case 0:
			type = 0;
			showMessage(getString(R.string.send_data));
			sendMessage_Update("7e 00 01 01 01 7f\n");
			break;
		case 1:
			type = 1;
			// The chunk goes out one second later through a new Handler bound to the calling
			// thread. index advances only after the send, so the receiver's index check counts the
			// chunks already sent.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					sendMessage_Update(format(chunks.get(index))+"\n");
					// Progress is index/barNum as a percent plus 1, rounded. With barNum 3, index
					// 0, 1 and 2 show 1, 34 and 68 percent.
					String result = numberFormat.format((float) index / barNum * 100f + 1);
					tv_download_state.setText(result+"%");
					pb_download.setProgress(Integer.valueOf(result));
					index++;
				}
			}, 1000);
			break;
		case 3:
			type = 0;
			showMessage(getString(R.string.date_fail));
			new AlertDialog.Builder(UpDateActivity.this)  
	        .setTitle(getString(R.string.prompt))  
	        .setMessage(getString(R.string.date_fail))
	        .setNegativeButton(getString(R.string.ok), null)  
	        .show();
			break;
		case 4:
			type = 0;
			// Success only once the device has echoed the end frame.
			showMessage(getString(R.string.date_success));
			new AlertDialog.Builder(UpDateActivity.this)  
	        .setTitle(getString(R.string.prompt))  
	        .setMessage(getString(R.string.date_success))
	        .setNegativeButton(getString(R.string.ok), null)   
	        .show();
			break;
		case 2:
			type = 2;
			showMessage(getString(R.string.send_data_complete));
			sendMessage_Update("7e 00 01 02 00 7f\n");
			break;
		default:
			type = 0;
			showMessage(getString(R.string.date_fail));
			Toast.makeText(UpDateActivity.this, getString(R.string.date_fail), Toast.LENGTH_SHORT).show();
			break;
		}
	}
	
	private void sendMessage_Update(String message){
	    // Frames and chunks are written as the bytes of their hex text in the platform default
	    // charset. When the service is not connected, only a toast is shown.
	    if (BluetoothChat.mChatService.getState() != BluetoothChatService.STATE_CONNECTED) {
	        Toast.makeText(UpDateActivity.this, R.string.not_connected, Toast.LENGTH_SHORT).show();
	        return;
	    }
	    if (message.length() > 0) {
	    	byte[] send = message.getBytes();
	    	BluetoothChat.mChatService.write(send);
	    }
	 }
	 
	public void showMessage(String msg){
		// Appends each status line below the text already in the log field.
		String str = menage_et.getText().toString();
		menage_et.setText(str+"\n"+msg);
	}
	@Override
	protected void onDestroy() {
		// Unregistering the receiver and removing both checking runnables stops replies and timers
		// from reaching a destroyed activity.
		unregisterReceiver(scanBroadcastReceiver);
		handler.removeCallbacks(mRun_start);
		handler.removeCallbacks(mRun_complete);
		super.onDestroy();
	}
	public void showTipDialog(Context context, CharSequence message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message + "");
        builder.setTitle(getString(R.string.prompt));
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }
	
	int sendNum_start = 0;
	/**
	 * Set by the receiver when the start echo arrives and read by mRun_start. num_start counts
	 * one-second checks, and sendNum_start counts resends.
	 */
	boolean unswer_start = false;
	int num_start = 0;
	Handler handler = new Handler();
	Runnable mRun_start = new Runnable() {
        @Override
        public void run() {
        	// The start echo is checked once right away and then each second. After 5 further
        	// misses the start frame is resent, up to 3 times, and the timeout after the third
        	// resend gives up with a dialog.
        	if(unswer_start){
        		// A reply resets the counter and flag so a later session starts clean, then sends
        		// the first chunk.
        		handler.removeCallbacks(mRun_start);
        		num_start = 0;
        		unswer_start = false;
        		sendMessage_(1);
			}else{
				if(num_start < 5){//5秒
					num_start++;
					handler.postDelayed(mRun_start, 1000);
				}else{
					num_start = 0;
					if(sendNum_start < 3){//3次机会
						sendNum_start++;
						showMessage(getString(R.string.not_answer_send_again)+sendNum_start+getString(R.string.ci));
						sendMessage_(0);
						handler.postDelayed(mRun_start, 1000);
					} else {
						sendNum_start = 0;
						handler.removeCallbacks(mRun_start);
						showMessage(getString(R.string.net_answer_try_again));
						new AlertDialog.Builder(UpDateActivity.this)  
				        .setTitle(getString(R.string.prompt))  
				        .setMessage(getString(R.string.net_answer_try_again))
				        .setNegativeButton(getString(R.string.ok), null)  
				        .show();
					}
				}
			}
        }
    };

    int sendNum_complete = 0;
	boolean unswer_complete = false;
    int num_complete = 0;
    Runnable mRun_complete = new Runnable() {
        @Override
        public void run() {
        	// Stops rescheduling once the end echo sets unswer_complete. Otherwise it follows the
        	// same timing as mRun_start, 5 checks and then up to 3 resends, but resends the end
        	// frame.
        	if(!unswer_complete){
				if(num_complete < 5){
					num_complete++;
					handler.postDelayed(mRun_complete, 1000);
				}else{
					num_complete = 0;
					if(sendNum_complete < 3){
						sendNum_complete++;
						sendMessage_(2);
						handler.postDelayed(mRun_complete, 1000);
					} else {
						sendNum_complete = 0;
						handler.removeCallbacks(mRun_complete);
						new AlertDialog.Builder(UpDateActivity.this)  
				        .setTitle(getString(R.string.prompt))  
				        .setMessage(getString(R.string.net_answer_try_again))
				        .setNegativeButton(getString(R.string.ok), null)  
				        .show();
					}
				}
			}
        }
    };
}
