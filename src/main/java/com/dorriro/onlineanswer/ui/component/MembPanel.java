/*
 * Manages the avatar slots for a game room. `init` creates a fixed number of MembBubbleIcon slots
 * split across two side panels, and `loadMembs` then fills them from a server member array. Later
 * server events (answers, tool use, energy, quits, speech, doubling) go to the slot whose userInfo
 * user id matches the event's userid, so `init` must run before any other method. A user id of 0
 * marks a slot with no member. Avatar clicks come back through `onClick`, which notifies the
 * registered `OnMembIcClickListener` and clears target focus for that member's team.
 */
package com.dorriro.onlineanswer.ui.component;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.dorriro.onlineanswer.ui.OnMembIcClickListener;
import com.dorriro.onlineanswer.ui.StageActivity;
import com.dorriro.onlineanswer.ui.ToolEffectInterface;
import com.dorriro.onlineanswer.ui.vo.User;
import com.dorriro.onlineanswer.util.GlobalVar;
import com.dorriro.onlineanswer.util.LogX;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MembPanel implements View.OnClickListener {
	private Context mContext;
	/**
	 * Slots in creation order. The list is null until `init` runs, so every other method depends
	 * on `init` having been called first.
	 */
	List<MembBubbleIcon> membViews=null;
	OnMembIcClickListener listener;
	LinearLayout leftPanel;
	LinearLayout rightPanel;
	/**
	 * Plays stage-wide tool effects and tool tips for `processEnergyTool`. It must be set before a
	 * tool event with toolid below 2, or 4 and above, arrives.
	 */
	ToolEffectInterface toolEffect;
	public MembPanel(Context context,LinearLayout leftPanel,LinearLayout rightPanel){
		mContext = context;
		this.leftPanel = leftPanel;
		this.rightPanel = rightPanel;
	}

	public void init(int roomSize){
		membViews= new ArrayList<MembBubbleIcon>(roomSize);
		// Even indexes go to the left panel and odd ones to the right, and i%2 also tells each
		// icon its side. With roomSize 5, slots 0, 2 and 4 are on the left and 1 and 3 are on the
		// right.
		for(int i=0;i<roomSize;i++){
			MembBubbleIcon m = new MembBubbleIcon(mContext,i%2);
			if(i%2==0){
				leftPanel.addView(m);
			}else{
				rightPanel.addView(m);
			}
			membViews.add(m);
			// Only the avatar image is wired to this panel. `onClick` matches the clicked view
			// back to its slot.
			m.membIcon.setOnClickListener(this);
		}
	}

	public void setOnGameResultListener(View.OnClickListener listener){
		for(int i=0;i<membViews.size();i++){
			membViews.get(i).setOnGameClickListener(listener);
		}
	}

	public void setListener(OnMembIcClickListener l){
		listener=l;
	}

	public void setToolEffector(ToolEffectInterface te){
		toolEffect=te;
	}

	public void loadMembs(JSONArray membs) throws JSONException{
		// Entry i of membs goes into slot i, so the array must be no longer than the roomSize
		// given to `init`.
		for(int i=0;i<membs.length();i++){
			MembBubbleIcon m = membViews.get(i);
			JSONObject temp = membs.getJSONObject(i);
			User u = new User();
			u.setUserid(temp.getInt("userid"));
			u.setUsername(temp.getString("username"));
			u.setNickname(temp.getString("nickname"));
			u.setLevel(temp.getInt("lvl"));
			u.setTitle(temp.getString("title"));
			if(temp.has("announce"))
				u.setAnnounce(temp.getString("announce"));
			u.setTeam(temp.getInt("team"));
			u.setLife(temp.getInt("life"));
			u.setIcon(temp.getInt("icon"));
			if(temp.has("cusIcon"))
				u.setCusIcon(temp.getString("cusIcon"));
			// Records the local player's team in the shared StageActivity field whenever the local
			// user appears, even if that slot is already filled.
			if(u.getUserid()==GlobalVar.userId){
				StageActivity.teamId=u.getTeam();
			}
			// A slot keeps its first occupant. Only slots whose user id is still 0 take the parsed
			// user, so reloading the same array does not replace members.
			if(m.userInfo.getUserid()==0){
				m.setMembInfo(u);
			}
		}
	}

	public int getCount(){
		int cnt=0;
		for (MembBubbleIcon m : membViews) {
			if(m.userInfo.getUserid()!=0)
				cnt++;
		}
		return cnt;
	}

	/**
	 * Adds each member's nickname, icon, custom icon and level from the matching slot into the
	 * result JSON in place, so it is the caller's object that changes. JSON errors are only
	 * printed.
	 */
	public void bindGameResultData(JSONObject json){
		try {
			if(json==null){
				LogX.print("==error== bindGameResult data is null!!!");
				return;
			}
			boolean isqqt=json.getBoolean("isqqt");
			if(isqqt==false){
				JSONArray membs = json.getJSONArray("membs");
				for(int i=0;i<membs.length();i++){
					JSONObject j = membs.getJSONObject(i);
					for(MembBubbleIcon m : membViews){
						if(m.userInfo.getUserid()==j.getInt("userid")){
							j.put("nickname", m.userInfo.getNickname());
							j.put("icon", m.userInfo.getIcon());
							j.put("cusIcon", m.userInfo.getCusIcon());
							// A level already sent by the server is kept and flagged with levelup
							// 1. Otherwise the slot's current level is copied in.
							if(j.has("level")){
								j.put("levelup", 1);
							}else{
								j.put("level", m.userInfo.getLevel());
							}
							break;
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void hideSpeech(){
		for(MembBubbleIcon m : membViews){
			m.setOffQuestion();
		}
	}

	public void refreshAnswer(JSONObject userAnswer) throws JSONException{
		for(MembBubbleIcon m : membViews){
			// Stops at the first icon whose `setSpeech` reports that it took the answer.
			if(m.setSpeech(userAnswer)){
				break;
			}
		}
	}

	public void setQuesTeamState(int cuTeam){
		for(MembBubbleIcon tempIc : membViews){
			if(tempIc.userInfo.getTeam()==cuTeam){
				// Icons on the questioned team are turned on, except the local player's own icon
				// before the game starts. In that case it gets neither call and keeps its previous
				// state.
				if(tempIc.userInfo.getUserid()!=GlobalVar.userId||StageActivity.isGameStarted){
					tempIc.setOnQuestion();
				}
			}else{
				tempIc.setOffQuestion();
			}
		}
	}

	@Override
	public void onClick(View v) {
		MembBubbleIcon mIcon = null;
		// Finds the slot that owns the clicked avatar view by identity.
		for (MembBubbleIcon m : membViews) {
			if(m.membIcon==v){
				mIcon = m;
				break;
			}
		}
		if(mIcon!=null){
			if(listener!=null)
				listener.onMembIconClick(mIcon);
			int team = mIcon.userInfo.getTeam();
			// After the listener is notified, every icon on the clicked member's team loses target
			// focus, including the clicked one.
			for (MembBubbleIcon m : membViews) {
				if(m.userInfo.getTeam()==team){
					m.targetUnFocus();
				}
			}
		}
	}

	public void processEnergyTool(JSONObject json) throws JSONException{
		int toolId = json.getInt("toolid");
		int fromUser = json.getInt("userid");
		int targetUser = json.getInt("targetuid");
		int lifeAfterCost = json.getInt("life");
		MembBubbleIcon target = null;
		MembBubbleIcon fromAvatar=null;
		String toolUserName=null;
		int engCost = json.getInt("engcost");
		// A single pass finds both avatars and deducts engcost from the sender's shown energy. If
		// sender and target are the same user, one icon fills both roles.
		for(MembBubbleIcon m:membViews){
			if(m.userInfo.getUserid()==targetUser){
				target=m;
			}
			if(m.userInfo.getUserid()==fromUser){
				toolUserName=m.userInfo.getNickname();
				fromAvatar=m;
				m.reduceEnergy(engCost);
			}
		}
		// Tool ids 0 and 1 are played by the stage effect using both avatars. Higher ids animate
		// on the target itself, and ids of 4 or more also show a tool tip, so id 3 shows no tip.
		if(toolId<2){
			toolEffect.onStageAttack(fromAvatar, target, toolId,lifeAfterCost,toolUserName);	
		}else{
			target.onAttack(toolId,lifeAfterCost,toolUserName);
			//显示工具提示
			if(toolId>=4)
				toolEffect.showToolTip(toolId, toolUserName);
		}
	}

	public void loadUserQuit(JSONObject json) throws JSONException{
		Integer quitUserid = json.getInt("userid");
		//更新游戏状态
		for(MembBubbleIcon tempIc : membViews){
			if(tempIc.userInfo.getUserid()==quitUserid){
				tempIc.setQuit();
			}
		}
	}

	public MembBubbleIcon getMembIcon(int userId){
		for(MembBubbleIcon membIcon : membViews){
			if(membIcon.userInfo.getUserid()==userId){
				return membIcon;
			}
		}
		return null;
	}

	public void loadEnergy(JSONArray userEnergies) throws JSONException{
		for(int i=0;i<userEnergies.length();i++){
			JSONObject jobj = userEnergies.getJSONObject(i);
			// Each energy entry updates only the first slot with the same user id. Entries with no
			// matching slot are skipped.
			for(int j=0;j<membViews.size();j++){
				if(jobj.getInt("userid")==membViews.get(j).userInfo.getUserid()){
					membViews.get(j).setUserEnergy(jobj.getInt("energy"));
					break;
				}
			}
		}
	}

	/**
	 * Returns the local player's User, or null when the local user id is in no slot.
	 */
	public User getCurrenUser(){
		for(MembBubbleIcon avatar : membViews){
			if(avatar.userInfo.getUserid()==GlobalVar.userId){
				return avatar.userInfo;
			}
		}
		return null;
	}

	public MembBubbleIcon getCurrentUIcon(){
		for(MembBubbleIcon avatar : membViews){
			if(avatar.userInfo.getUserid()==GlobalVar.userId){
				return avatar;
			}
		}
		return null;
	}

	public void setTeamFocus(int team,boolean isFocus){
		for(MembBubbleIcon avatar : membViews){
			// Only icons on the given team change. Icons on other teams keep their focus state.
			if(avatar.userInfo.getTeam()==team){
				if(isFocus)
					avatar.targetFocus();
				else
					avatar.targetUnFocus();
			}
		}
	}

	public void removeTeamFocus(){
		for(MembBubbleIcon avatar : membViews){
			avatar.targetUnFocus();
		}
	}

	public void loadUserDouble(int userId){
		for(MembBubbleIcon temp : membViews){
			// Only the first matching slot is marked.
			if(temp.userInfo.getUserid()==userId){
				temp.setOnDouble();
				break;
			}
		}
	}

	public void loadUserSpeak(JSONObject speak){
		try {
			int userId = speak.getInt("userid");
			String msg=speak.getString("msg");
			for(MembBubbleIcon temp : membViews){
				if(temp.userInfo.getUserid()==userId){
					// The mere presence of a type key selects voice speech; its value is never
					// read.
					if(speak.has("type")){
						temp.setVoiceSpeech(msg);
					}else{
						temp.setSpeech(msg, false);
					}
					return;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
