/*
 * Shows the game rooms for one team size and keeps that list in step with the server. initView
 * reads the room size from the "rs" extra, registers mHandler with ProtocalManager and asks to
 * enter the hall. Server messages then reach mHandler and go to processServerMsg: a "roomlist"
 * message replaces mRoomList, and a "refreshroom" message merges one room into it. Each change
 * rebuilds the grid adapter. Choosing a room, creating one or fast joining all open StageActivity
 * with the room size and a mode.
 */
package com.dorriro.onlineanswer.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorriro.onlineanswer.R;
import com.dorriro.onlineanswer.mina.ProtocalManager;
import com.dorriro.onlineanswer.mina.ServerConn;
import com.dorriro.onlineanswer.ui.adapter.RoomAdapter;
import com.dorriro.onlineanswer.ui.view.CustomAlertDialog;
import com.dorriro.onlineanswer.ui.vo.Room;
import com.dorriro.onlineanswer.util.LogX;
import com.dorriro.onlineanswer.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoomListActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	/**
	 * Integer codes that match the server's "status" field; processServerMsg and onItemClick
	 * compare them through value.
	 */
	public enum State {
		//房间状态
		EMPTY(0),WAITING(1),RUNNING(2);
		
		public int value;
		
		private State(int v){
			this.value = v;
		}
	}
	
	/**
	 * Team size from the "rs" extra, 0 if missing; it is sent to enterHall and copied into every
	 * StageActivity intent.
	 */
	int roomSize = 0;
	/**
	 * Message code for the delayed removal of a room whose game has started; mHandler handles it.
	 */
	private static final int MSG_REMOVE_RUNNING_ROOM = 0x110;
	/**
	 * Milliseconds a running room stays in the grid before it is removed, here 5 seconds.
	 */
	private static final long REMOVE_DELAY = 5 * 1000;
	
	ViewStub roomStub;
	TextView titleTx;
	
	RoomAdapter mAdapter;
	List<Room> mRoomList;
	ProtocalManager protocalMang;
	/** 房间列表视图   */
	RelativeLayout roomListV;
	GridView roomGridView;
	ServerConn sc;
	TextView loadingTx;
	
	@Override
	public void onClick(View view) {
		// The intent is built before the switch, so ids other than the two buttons leave it
		// unused.
		Intent intent = new Intent();
		intent.putExtra("rs", roomSize);
		
		switch (view.getId()) {
		
		case R.id.create_room:
			intent.setClass(this, StageActivity.class);
			intent.putExtra("mode", "new");
			startActivity(intent);
			break;
		case R.id.fast_join:
			intent.setClass(this, StageActivity.class);
			intent.putExtra("mode", "fast");
			startActivity(intent);
			break;
			
		default:
			break;
		}
		
	}

	@Override
	public void initView() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_room_list);
		
		roomSize = getIntent().getIntExtra("rs", 0);
		
		roomStub = (ViewStub)findViewById(R.id.viewStub);
		protocalMang = ProtocalManager.getInstance();
		protocalMang.setHandler(mHandler);
		sc = protocalMang.sc;
		
		// Called after setHandler so mHandler is already registered when the hall reply is
		// dispatched.
		protocalMang.enterHall(roomSize);
		
		loadingTx = (TextView)findViewById(R.id.room_loading_tx);
		loadingTx.setVisibility(View.VISIBLE);
		
		// Title follows the team size, for example roomSize 4 gives "2V2对战"; any other value,
		// including the default 0, gives the prize quiz title.
		if(roomStub != null){
			roomStub.inflate();
			roomListV = (RelativeLayout)findViewById(R.id.RoomRelativeLayout);
			roomGridView = (GridView)roomListV.findViewById(R.id.room_gridlist);
			roomGridView.setOnItemClickListener(this);
			listenClickOnView(R.id.create_room);
			listenClickOnView(R.id.fast_join);
			
			titleTx = (TextView)findViewById(R.id.room_list_title_tx);
			if(roomSize == 2){
				titleTx.setText("1V1对战");
			}else if(roomSize == 4){
				titleTx.setText("2V2对战");
			}else if(roomSize == 6){
				titleTx.setText("3V3对战");
			}else{
				titleTx.setText("有奖竞答");
			}
		}
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Asks for a fresh room list each time the screen resumes, so status changes made while it
		// was hidden show up.
		if(sc != null){
			//返回时重写设
			sc.setHandler(mHandler);
			sc.getRoomList();
		}
		
	}

	/**
	 * Dispatches on what: 1 carries a server JSON string, 2 closes the connection, 5 shows a
	 * network error dialog whose OK button finishes the activity, and MSG_REMOVE_RUNNING_ROOM
	 * carries a Room to drop.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch(msg.what){
			
			case 1:
				processServerMsg(msg);
				break;
			case 2:
				protocalMang.close();
				break;
			case 5://网络错误
				new CustomAlertDialog.Builder(RoomListActivity.this).setTitle("提示")
					.setMessage("无法开始游戏， 手机网络是不是没打开呀？").setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								RoomListActivity.this.finish();
							}
						}).create().show();
				
				break;
			case MSG_REMOVE_RUNNING_ROOM:
				//清除正在游戏的房间
				Room rRoom = (Room)msg.obj;
				mRoomList.remove(rRoom);
				// A new adapter is set rather than notifying the old one, so the grid is rebuilt
				// from mRoomList.
				mAdapter = new RoomAdapter(RoomListActivity.this, mRoomList);
				roomGridView.setAdapter(mAdapter);
				break;
			default:
				break;
			}
		};
	};	
	
	/**
	 * Parses msg.obj as JSON and branches on "cmd"; "challenge" and "chafeedback" hand their
	 * "data" object on, and any JSONException is only printed, so that message is dropped.
	 */
	private void processServerMsg(Message msg){
		try {
			JSONObject json = new JSONObject((String)msg.obj);
			String cmd = json.getString("cmd");
			LogX.print("MSG="+json.toString());
			if("roomlist".equals(cmd)){//进入房间状态
				JSONArray roomList = json.getJSONArray("data");
				List<Room> rooms = new ArrayList<Room>();
				for(int i = 0; i < roomList.length(); i++){
					Room room = new Room();
					
					JSONObject roomJson = roomList.getJSONObject(i);
					room.setId(roomJson.getInt("id"));
					
					// Icon fields are read only when the room has a creator.
					if(roomJson.has("creator")){
						room.setOwner(roomJson.getString("creator"));
						if(roomJson.has("icon")){
							room.setIcon(roomJson.getInt("icon"));
						}
						if(roomJson.has("cusIcon")){
							room.setCusIcon(roomJson.getString("cusIcon"));
						}
					}
					
					room.setStatus(roomList.getJSONObject(i).getInt("status"));
					rooms.add(room);
				}
				mRoomList = rooms;
				// An empty list shows the loading text again, now with a prompt to create a room.
				if(rooms.size() == 0){
					loadingTx.setVisibility(View.VISIBLE);
					loadingTx.setText("无房间，请创建。");
				}else{
					loadingTx.setVisibility(View.GONE);
				}
				mAdapter = new RoomAdapter(RoomListActivity.this, mRoomList);
				roomGridView.setAdapter(mAdapter);
				return;
			}
			if("refreshroom".equals(cmd)){//刷新房间列表
				JSONObject data = json.getJSONObject("data");
				Room room = new Room();
				room.setId(data.getInt("id"));
				room.setStatus(data.getInt("status"));
				if(data.has("creator")){
					room.setOwner(data.getString("creator"));
					if(data.has("icon")){
						room.setIcon(data.getInt("icon"));
					}
					if(data.has("cusIcon")){
						room.setCusIcon(data.getString("cusIcon"));
					}
				}
				
				// Example: the list holds room 7 as WAITING and data is {id:7,status:2}, so room 7
				// becomes RUNNING and is removed 5000 ms later; {id:9,status:0} with no room 9
				// changes nothing.
				boolean exists = false;
				for(Room lRoom : mRoomList){
					if(lRoom.getId() == room.getId()){
						//若房间已存在
						if(room.getStatus() == State.EMPTY.value){//用户离开房间
							// Removing inside the for-each is followed at once by break, so the
							// loop never continues over the changed list.
							mRoomList.remove(lRoom);
						}else if(room.getStatus() == State.RUNNING.value){//开始游戏的房间状态
							Message rMsg = mHandler.obtainMessage(MSG_REMOVE_RUNNING_ROOM);
							rMsg.obj = lRoom;
							mHandler.sendMessageDelayed(rMsg, REMOVE_DELAY);
							lRoom.setStatus(room.getStatus());
						}else{
							lRoom.setStatus(room.getStatus());
						}
						exists = true;
						break;
					}
				}
				
				// A room that is not yet listed is added unless it arrives as EMPTY.
				if(!exists  && room.getStatus() != State.EMPTY.value){//若房间不存在
					mRoomList.add(room);
				}
				
				mAdapter = new RoomAdapter(RoomListActivity.this, mRoomList);
				roomGridView.setAdapter(mAdapter);
				// The loading text is hidden as soon as the merged list has any room.
				if(mRoomList.size() > 0 && loadingTx.getVisibility() == View.VISIBLE){
					loadingTx.setVisibility(View.GONE);
				}
				
				return;
			} 
			if("challenge".equals(cmd)){//处理挑战进入
				json = json.getJSONObject("data");
				dealWithChallege(json);
			}else if("chafeedback".equals(cmd)){
				//挑战反馈
				json = json.getJSONObject("data");
			
				dealWithChaFeedback(json);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onBackPressed() {
		// Quits the server hall before the activity is closed.
		if(sc != null){
			sc.quit();
		}
		super.onBackPressed();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Room room = (Room)parent.getAdapter().getItem(position);
		// Only RUNNING rooms are refused; EMPTY and WAITING rooms open StageActivity in "select"
		// mode with their roomId.
		if(room.getStatus() != State.RUNNING.value){
			//房间未满
			Intent intent = new Intent();
			intent.setClass(this, StageActivity.class);
			intent.putExtra("rs", roomSize);
			intent.putExtra("roomId", room.getId());
			intent.putExtra("mode", "select");
			startActivity(intent);
		}else{
			ToastUtil.toast("房间已满");
		}
	}
	
}
