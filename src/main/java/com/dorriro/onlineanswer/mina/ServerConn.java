/*
 * Bridges the MINA socket session and the app. Decoded incoming lines go to the Android Handler as
 * message 1. Each command method builds a JSON object of the form {"cmd": ..., "data": {...}} and
 * writes its string on the open session, and the line codec set up by ProtocalManager adds the
 * line ending. sessionOpened captures the session and sends the first command: presence on a fresh
 * connection, or reconnect when isRecon is set. Most commands write on the calling thread.
 * unPresence writes through an AsyncTask and reports completion as message 2. User identity comes
 * from GlobalVar.userId and PreferencesUtil.
 */
package com.dorriro.onlineanswer.mina;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.dorriro.onlineanswer.ui.StageActivity;
import com.dorriro.onlineanswer.util.GlobalVar;
import com.dorriro.onlineanswer.util.LogX;
import com.dorriro.onlineanswer.util.PreferencesUtil;

import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerConn implements IoHandler {

	/**
	 * Null until sessionOpened. sendMsg does not check it, so command methods other than
	 * sendUnPresenceMsg must only be called after the session has opened.
	 */
	IoSession mSession;
	Handler mHandler;
	
	/**
	 * Set by ProtocalManager.reConnect() and read in sessionOpened to choose between presence and
	 * reconnect.
	 */
	boolean isRecon = false;
	
	public ServerConn(Handler h) {
		
		mHandler = h;
	}

	public void setHandler(Handler handler) {
		
		mHandler = handler;
	}
	
	/**
	 * Only logs the error; closing or recovering the session is left to MINA and the keep-alive
	 * timeout.
	 */
	@Override
	public void exceptionCaught(IoSession session, Throwable cause)
			throws Exception {
		
		LogX.print("===session exceptionCaught==");
	}
	@Override
	public void messageReceived(IoSession session, Object obj) throws Exception {
		
		// Carries the decoded String as obj; the Handler delivers it on its own thread, which lets
		// UI code process server replies.
		Message msg = mHandler.obtainMessage(1);
		msg.obj = obj;
		msg.sendToTarget();
	}
	@Override
	public void messageSent(IoSession session, Object message) throws Exception {
		
	}
	@Override
	public void sessionClosed(IoSession session) throws Exception {
		
		LogX.print("===session sessionClosed==");
	}
	@Override
	public void inputClosed(IoSession session) throws Exception {
		// Closes the session as soon as the peer shuts its side, without waiting for pending
		// writes.
		session.closeNow();
	}
	@Override
	public void sessionCreated(IoSession session) throws Exception {
		
		
	}
	@Override
	public void sessionIdle(IoSession session, IdleStatus status)
			throws Exception {
		LogX.print("===session sessionIdle==");
	}
	@Override
	public void sessionOpened(IoSession session) throws Exception {
		LogX.print("===session open==");
		mSession = session;
		
		// The first command on every new session decides how the server treats it: presence for a
		// fresh login, reconnect after a heartbeat timeout.
		if (!isRecon) {
			
			presence();
		}else {
			
			reconnect();
		}
		
	}
	
	private void sendMsg(String msg){
		mSession.write(msg);
	}
	/**
	 * Presence is the only handshake that also sends username and nickname; reconnect sends just
	 * userid.
	 */
	public void presence() {
		JSONObject msgSend = new JSONObject();
		try {
			msgSend.put("cmd", "presence");
			JSONObject data = new JSONObject();
			data.put("userid", GlobalVar.userId);
			data.put("username", PreferencesUtil.getUserName());
			data.put("nickname", PreferencesUtil.getNickName());
			msgSend.put("data", data);
			this.sendMsg(msgSend.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void reconnect() {
		JSONObject msgSend = new JSONObject();
		try {
			msgSend.put("cmd", "reconnect");
			JSONObject data = new JSONObject();
			data.put("userid", GlobalVar.userId);
			msgSend.put("data", data);
			this.sendMsg(msgSend.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The write runs on a background thread. Message 2 is posted on the UI thread afterwards, even
	 * when no session existed and nothing was written.
	 */
	public void sendUnPresenceMsg(final String msg) {
		
		new AsyncTask<String, Object, Boolean>() {
			
			@Override
			protected Boolean doInBackground(String... params) {
				
				if (mSession != null) {
					
					mSession.write(params[0]);
				}
				return null;
			}
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				mHandler.sendEmptyMessage(2);
			}
		}.execute(msg);
	}

	public void quit() {
		JSONObject msgSend = new JSONObject();
		try {
			msgSend.put("cmd", "quit");
			JSONObject data = new JSONObject();
			data.put("userid", GlobalVar.userId);
			msgSend.put("data", data);
			this.sendMsg(msgSend.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}	
	}
	
	public void unPresence() {
		
		JSONObject msgSend = new JSONObject();
		try {
			msgSend.put("cmd", "unpresence");
			JSONObject data = new JSONObject();
			data.put("userid", GlobalVar.userId);
			msgSend.put("data", data);
			this.sendUnPresenceMsg(msgSend.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}	
	}

	/**
	 * The two join overloads build the same payload; the second one also adds the challenger's id
	 * as "chaUid".
	 */
	public void join(int memNum, String type, int roomId, boolean isFromHome) {
		JSONObject msgSend = new JSONObject();
		try {
			msgSend.put("cmd", "join");
			JSONObject data = new JSONObject();
			data.put("userid", GlobalVar.userId);
			data.put("roomsize", memNum);
			data.put("type", type);
			data.put("roomid", roomId);
			data.put("isFromHome", isFromHome);
			msgSend.put("data", data);
			this.sendMsg(msgSend.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void join(int memNum, String type, int roomId, boolean isFromHome, int challegeUid) {
		JSONObject msgSend = new JSONObject();
		try {
			msgSend.put("cmd", "join");
			JSONObject data = new JSONObject();
			data.put("userid", GlobalVar.userId);
			data.put("roomsize", memNum);
			data.put("type", type);
			data.put("roomid", roomId);
			data.put("isFromHome", isFromHome);
			data.put("chaUid", challegeUid);
			msgSend.put("data", data);
			LogX.print("發送登錄: " + msgSend.toString());
			this.sendMsg(msgSend.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void enterHall(int size) {

		JSONObject msgSend = new JSONObject();
		try {
			msgSend.put("cmd", "enterhall");
			JSONObject data = new JSONObject();
			data.put("userid", GlobalVar.userId);
			data.put("username", PreferencesUtil.getUserName());
			data.put("roomsize", size);
			msgSend.put("data", data);
			this.sendMsg(msgSend.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	
	public void ready() {
		JSONObject msgSend = new JSONObject();
		try {
			msgSend.put("cmd", "ready");
			JSONObject data = new JSONObject();
			data.put("userid", GlobalVar.userId);
			msgSend.put("data", data);
			LogX.print("發送就绪: " + msgSend.toString());
			this.sendMsg(msgSend.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void answer(String answer, int qid) {

		JSONObject jObject = new JSONObject();
		try {
			jObject.put("cmd", "answer");
			JSONObject data = new JSONObject();
			data.put("userid", GlobalVar.userId);
			data.put("qid", qid);
			data.put("answer", answer);
			jObject.put("data", data);
			LogX.print("發送答案: " + jObject.toString());
			this.sendMsg(jObject.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * "engcost" is looked up from StageActivity.ENG_COST by toolid. An out-of-range toolid throws
	 * ArrayIndexOutOfBoundsException before anything is sent.
	 */
	public void useEnergyTool(int toolid, int targetUid) {
		JSONObject jObject = new JSONObject();
		try {
			jObject.put("cmd", "usenergytool");
			JSONObject data = new JSONObject();
			data.put("userid", GlobalVar.userId);
			data.put("targetuid", targetUid);
			data.put("toolid", toolid);
			data.put("engcost", StageActivity.ENG_COST[toolid]);
			jObject.put("data", data);
			this.sendMsg(jObject.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		
		
	}
	
	/**
	 * An empty data object is still attached, so every command carries a "data" key.
	 */
	public void getRoomList() {
		
		JSONObject msgSend = new JSONObject();
		try {
			msgSend.put("cmd", "roomlist");
			JSONObject data = new JSONObject();
			msgSend.put("data", data);
			this.sendMsg(msgSend.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}

	public void getHomeInfo() {
		
		JSONObject msgSend = new JSONObject();
		try {
			msgSend.put("cmd", "homeinfo");
			JSONObject data = new JSONObject();
			msgSend.put("data", data);
			this.sendMsg(msgSend.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	
	public void useDouble() {
		
		JSONObject msgSend = new JSONObject();
		try {
			msgSend.put("cmd", "usedouble");
			JSONObject data = new JSONObject();
			msgSend.put("data", data);
			this.sendMsg(msgSend.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		
	}
	
	public void useHelp() {
		JSONObject msgSend = new JSONObject();
		try {
			msgSend.put("cmd", "usehelp");
			JSONObject data = new JSONObject();
			msgSend.put("data", data);
			this.sendMsg(msgSend.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void warnHorn() {
		JSONObject msgSend = new JSONObject();
		try {
			msgSend.put("cmd", "warHorn");
			JSONObject data = new JSONObject();
			msgSend.put("data", data);
			this.sendMsg(msgSend.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Identifies the target by both id and name, and attaches the sender's nickname from
	 * preferences.
	 */
	public void challege(int tuid, String tuname) {
		
		JSONObject msgSend = new JSONObject();
		try {
			msgSend.put("cmd", "challenge");
			JSONObject data = new JSONObject();
			data.put("targetuid", tuid);
			data.put("targetuname", tuname);
			data.put("nickname", PreferencesUtil.getNickName());
			data.put("userid", GlobalVar.userId);
			msgSend.put("data", data);
			this.sendMsg(msgSend.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * The refusal is sent under "chafeedback" with result "deny" and carries no userid of its own.
	 */
	public void denyChallege(int chauid) {
		
		JSONObject msgSend = new JSONObject();
		try {
			msgSend.put("cmd", "chafeedback");
			JSONObject data = new JSONObject();
			data.put("result", "deny");
			data.put("chaUid", chauid);
			msgSend.put("data", data);
			this.sendMsg(msgSend.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	// 返回发送的data部分，失败时返回null
	public JSONObject speak(String msg) {
		// On success, the returned object is the same instance that was serialised into the
		// message. The catch resets it to null, so a failure partway through never returns a
		// half-built object.
		JSONObject msgSend = new JSONObject();
		JSONObject data;
		try {

			msgSend.put("cmd", "speak");
			data = new JSONObject();
			data.put("msg", msg);
			data.put("userid", GlobalVar.userId);
			msgSend.put("data", data);
			this.sendMsg(msgSend.toString());
		} catch (JSONException e) {
			e.printStackTrace();
			data = null;
		}
		return data;
	}
	
	// 返回发送的data部分，失败时返回null
	public JSONObject voiceSpeak(String msg) {
		JSONObject msgSend = new JSONObject();
		JSONObject data;
		try {

			msgSend.put("cmd", "speak");
			data = new JSONObject();
			data.put("msg", msg);
			// Differs from speak() only in the extra "type":"voice" field; both use the "speak"
			// command.
			data.put("type","voice");
			data.put("userid", GlobalVar.userId);
			msgSend.put("data", data);
			this.sendMsg(msgSend.toString());
		} catch (JSONException e) {
			e.printStackTrace();
			data = null;
		}
		return data;
	}
}
