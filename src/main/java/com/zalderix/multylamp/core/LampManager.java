/*
 * Keeps the app's lamp state in static lists shared by all callers, and moves that state to and
 * from a DbUtils database obtained from DbHolder. Status reports arrive through handleLampStatus,
 * which refreshes a known lamp in lamps or queues an unseen one in newLamps. mergeNewLamps then
 * numbers and names the queued lamps and moves them into lamps. findLamp, getLampsByRoom and
 * getOuterGroups scan lamps only, so they cannot see a lamp that is still in newLamps. saveLamps
 * writes lamps back, and resetLamps marks every stored lamp disconnected, empties the lists and
 * releases the database holder.
 */
package com.zalderix.multylamp.core;

import android.content.Context;
import android.util.Log;

import com.zalderix.multylamp.WIFI_Multy_CDB.R;
import com.zalderix.multylamp.util.FileLog;
import com.zalderix.multylamp.entity.DefaultSceneColor;
import com.zalderix.multylamp.entity.InnerGroup;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.entity.OuterGroup;
import com.zalderix.multylamp.entity.Room;
import com.zalderix.multylamp.entity.Scene;
import com.zalderix.multylamp.service.DataService;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

import java.util.ArrayList;
import java.util.List;

public class LampManager {

	/** 灯的分组 */
	public static List<InnerGroup> innerGroups = new ArrayList<InnerGroup>();
	/** 所有的灯 */
	public static List<Lamp> lamps = new ArrayList<Lamp>();
	/** 新发现的灯 */
	public static List<Lamp> newLamps = new ArrayList<Lamp>();
	/** 搜索灯的状态 */
	public static boolean searching = false;
	/** 当前选中的灯 */
	public static List<Lamp> selectedLamps = new ArrayList<Lamp>();
	public static boolean nightMode;

	/**
	 * 余下最小的可用灯名编号
	 * @return
	 */
	public static int nextLampId(Context context) {
		// Gathers the numbers in use from the pending newLamps and from every stored lamp, so a
		// number already given to a queued lamp is not handed out again.
		List<Lamp> intLamps = new ArrayList<Lamp>();//为方便迭代，增加了一个intLamps
		intLamps.addAll(newLamps);
		DbUtils db = DbHolder.getInstance().getDbUtils(context);
		try {
			db.saveOrUpdateAll(lamps); // 先保存lamps，再读取数据库中的所有灯
			List<Lamp> allLamps = db.findAll(Lamp.class);
			if (allLamps != null && allLamps.size() > 0) {
				intLamps.addAll(allLamps);
			}
		} catch (DbException e) {
			// On a database error, only newLamps are checked for numbers in use.
			e.printStackTrace();
		}
		// Returns the smallest number from 1 to 50 that no lamp carries. With 1, 2 and 4 in use, 1
		// and 2 find a match and break, while 3 reaches the last lamp unmatched and is returned.
		// An empty list never enters the inner loop, so the result falls through to 1; it is also
		// 1 when all fifty numbers are taken.
		for (int i = 1; i <= 50; i++) {
			for (int j = 0; j < intLamps.size(); j++) {
				if (intLamps.get(j).getIntName() == i) {
					break;
				}
				if(j == intLamps.size() -1) {//每个灯都没用这个编号
					return i;
				}
			}
		}
		return 1;
	}

	/**
	 * 通过MAC和ID找到保存的灯对象
	 * @param lampId
	 * @param mac
	 * @return
	 */
	public static Lamp findLamp(int lampId, String mac) {
		// A lamp is identified by the pair of MAC and lamp id. The first lamp in lamps matching
		// both is returned, or null if none does.
		boolean find = false;
		int i = 0;
		for (i = 0; i < lamps.size(); i++) {
			if (lamps.get(i).getMac().equals(mac)) {
				if (lamps.get(i).getLampId() == lampId) {
					find = true;
					break;
				}
			}
		}
		if (find) {
			return lamps.get(i);
		}
		return null;
	}

	/**
	 * 通过室内id和室内分组id返回OuterGroup
	 * @param roomId
	 * @param outerGroupId
	 * @return
	 */
	public static OuterGroup getOuterGroup(int roomId, int outerGroupId) {
		// Collects the lamps in the given room and outer group. With no match, the name comes from
		// DataService.outerGroupNames, so outerGroupId must then be a valid index into that array;
		// otherwise the first lamp's stored group name is used.
		List<Lamp> allLamps = lamps;
		OuterGroup outerGroup = new OuterGroup();
		outerGroup.setId(outerGroupId);
		List<Lamp> outerGroupLamps = new ArrayList<Lamp>();
		outerGroup.setLamps(outerGroupLamps);
		for (int i = 0; i < allLamps.size(); i++) {
			if (allLamps.get(i).getOuterGroupId() == outerGroupId && allLamps.get(i).getRoomId() == roomId) {
				outerGroupLamps.add(allLamps.get(i));
			}
		}
		if (outerGroupLamps.size() == 0) {
			outerGroup.setName(DataService.outerGroupNames[outerGroupId]);
		} else {
			outerGroup.setName(outerGroupLamps.get(0).getOuterGroupName());
		}
		return outerGroup;
	}

	/**
	 * 获取指定房间的灯具
	 * @param roomId
	 * @return
	 */
	public static List<Lamp> getLampsByRoom(int roomId) {
		// Returns a new list, so callers may change it without touching lamps, though the Lamp
		// objects in it are the same ones held in lamps.
		List<Lamp> allLamps = new ArrayList<Lamp>();
		for (int i = 0; i < lamps.size(); i++) {
			if (lamps.get(i).getRoomId() == roomId) {
				allLamps.add(lamps.get(i));
			}
		}
		return allLamps;
	}

	/**
	 * 通过Wifi的ip查找controller连接的所有灯
	 * @param ip
	 * @return
	 */
	public static List<Lamp> getLampsByIp(String ip) {
		// Matches the ip string exactly; an ip with no lamps gives an empty list.
		List<Lamp> lampList = new ArrayList<Lamp>();
		for (int j = 0; j < lamps.size(); j++) {
			if (lamps.get(j).getIp().equals(ip)) {
				lampList.add(lamps.get(j));
			}
		}
		return lampList;
	}

	/**
	 * 清空所有对象
	 */
	public static void clearLists() {
		// Empties the lists in place, so any caller holding one of them sees it empty too; nothing
		// is written to the database.
		innerGroups.clear();
		lamps.clear();
		newLamps.clear();
		selectedLamps.clear();
	}

	/**
	 * 默认场景的预设颜色，每项为{R, G, B, 亮度}
	 */
	static int[][][] defaultSceneColorTable = new int[][][]{
		{{244,91,210,80},{233,48,105,80},{246,18,29,80},{219,14,221,80},{207,0,112,80}},
		{{250,42,37,150},{213,52,48,150},{213,48,184,150},{248,6,120,150},{255,0,0,200}},
		{{248,211,6,20},{223,27,30,20},{195,206,11,20},{241,229,33,20},{240,69,9,20}},
	};

	/**
	 * 检测是否为特定一群设备
	 * @param deviceName
	 * @return
	 */
	public static boolean isSupportedDeviceName(String deviceName) {
		// A null name gives false; otherwise the name must start with one of three prefixes or
		// equal one exact name.
		return deviceName == null ? false : (deviceName.startsWith("ELK_BLE") || deviceName.startsWith("Jellyfish") || deviceName.equals("Afjhde") || deviceName.startsWith("SI"));

	}

	/**
	 * 初始化默认的场景对象
	 * @param context
	 * @param room
	 */
	public static void createDefaultScenes(Context context, Room room) {
		// Builds three scenes for the room, pairing scene i with row i of defaultSceneColorTable,
		// so the names and the table rows must keep the same order and count. Each scene gets the
		// five colors of its row.
		String[] sceneNames = new String[]{context.getString(R.string.Romantic), context.getString(R.string.Dinner), context.getString(R.string.Sleep)};
		DbUtils db = DbHolder.getInstance().getDbUtils(context);
		List<Scene> scenes = new ArrayList<Scene>();
		for (int i = 0; i < sceneNames.length; i++) {
			Scene scene = new Scene();
			scene.setRoomId(room.getId());
			scene.setMyOrder(i);
			scene.setName(sceneNames[i]);
			// Each image path is the pictures directory plus "/defaultScene" and the scene name,
			// with "Big" appended for the large picture.
			scene.setStringPath(FileLog.getPicturesDir(context) + "/defaultScene" + sceneNames[i]);
			scene.setStringBitPicPath(FileLog.getPicturesDir(context) + "/defaultScene" + sceneNames[i] + "Big");
			ArrayList<DefaultSceneColor> sceneColors = new ArrayList<DefaultSceneColor>();
			for (int j = 0; j < defaultSceneColorTable[0].length; j++) {
				DefaultSceneColor sceneColor = new DefaultSceneColor();
				sceneColor.setR(defaultSceneColorTable[i][j][0]);
				sceneColor.setG(defaultSceneColorTable[i][j][1]);
				sceneColor.setB(defaultSceneColorTable[i][j][2]);
				sceneColor.setLightness(defaultSceneColorTable[i][j][3]);
				sceneColors.add(sceneColor);
			}
			scene.defaultSceneColors = sceneColors;
			scenes.add(scene);
		}
		try {
			// Scene ids are read only after db.saveBindingIdAll(scenes). Because of that, the colors
			// are linked to their scene here rather than while the scenes are built.
			db.saveBindingIdAll(scenes);
			for (int i = 0; i < scenes.size(); i++) {
				for (int j = 0; j < scenes.get(i).defaultSceneColors.size(); j ++) {
					scenes.get(i).defaultSceneColors.get(j).setSceneId(scenes.get(i).getSceneId());
				}
				// The colors are saved scene by scene, and only after each color carries its
				// scene's id.
				db.saveAll(scenes.get(i).defaultSceneColors);
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 相关wifiName的lamps从DB中读取
	 * @param context
	 * @param wifiName
	 */
	public static void loadLampsByWifiName(Context context, String wifiName) {
		// Writes the current lamps back before dropping them, so in-memory changes for the
		// previous network are kept in the database.
		DbUtils db = DbHolder.getInstance().getDbUtils(context);
		if(lamps.size() > 0){
			try {
				db.saveOrUpdateAll(lamps);
			} catch (DbException e) {
				e.printStackTrace();
			}
			lamps.clear();
		}
		try {
			List<Lamp> allLamps = db.findAll(Selector.from(Lamp.class).where("wifiName", "=", wifiName));
			if (allLamps != null && allLamps.size() > 0) {
				// lamps is replaced by the query's list only when rows come back; with none, it
				// stays the emptied list. Because the reference changes, a list taken from lamps
				// before this call no longer tracks it.
				lamps = allLamps;
			}
			Log.i("", "getLampsFromDBByWifiName allLamps.size:" + lamps.size());
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 更新灯具亮度
	 * @param mac
	 * @param lampId
	 * @param data
	 */
	public static void updateLampLightness(String mac, int lampId, byte[] data) {
		// data[0] is read as an unsigned byte, 0 to 255.
		Lamp lamp = LampManager.findLamp(lampId, mac);
		// A lamp not yet in lamps (still in newLamps) is not found, and its report is passed over.
		if (lamp != null) lamp.setLightness(data[0] & 0xff);
	}

	/**
	 * 处理灯具自动上报的状态
	 * @param wifiName
	 * @param ip
	 * @param mac
	 * @param lampId
	 * @param data
	 */
	public static void handleLampStatus(String wifiName, String ip, String mac, int lampId, byte[] data) {
		// Builds a candidate lamp from the report. data must hold at least seven bytes, since
		// data[0], data[1], data[5] and data[6] are read unconditionally. A data[0] of 0x01 or
		// 0x11 means on, and the other bytes are read unsigned, so 0xC8 gives lightness 200.
		boolean exist = false;
		Lamp lamp = new Lamp();
		lamp.setConnected(true);
		lamp.setRoomId(0);//设置为默认房间
		lamp.setOuterGroupId(0);
		lamp.setGroupId(0);
		lamp.setOuterGroupName(DataService.outerGroupNames[0]);
		lamp.setIp(ip);
		lamp.setMac(mac);
		lamp.setLampId(lampId & 0xff);
		lamp.setOn((data[0] & 0xff) == 0x01 || (data[0] & 0xff) == 0x11);
		lamp.setLightness(data[1] & 0xff);
		lamp.setModeId(data[5] & 0xff);
		lamp.setType(data[6] & 0xff);
		lamp.setWifiName(wifiName);
		// For a known lamp, matched by MAC and lamp id, only ip, connection, on state, lightness,
		// mode and type are copied from the candidate.
		for (int i = 0; i < lamps.size(); i++) {
			if (lamps.get(i).getMac().equals(lamp.getMac())) {
				if (lamps.get(i).getLampId() == lamp.getLampId()) {
					exist = true;
					lamps.get(i).setIp(ip);
					lamps.get(i).setConnected(true);
					lamps.get(i).setOn(lamp.isOn());
					lamps.get(i).setLightness(lamp.getLightness());
					lamps.get(i).setModeId(lamp.getModeId());
					lamps.get(i).setType(lamp.getType());

					Log.i("", "update lamp");
					Log.i("", "lamp.state:" + lamp.getState());
					Log.i("", "lamp.R:" + lamp.getR() + " G:" + lamp.getG() + " B:" + lamp.getB());
				}
			}
		}


		// The optional bytes from index 7 onward set product type, music support, dual-color
		// lightness, white value and dynamic state on the candidate only. They therefore reach a
		// lamp only when that lamp is new and queued below.
		if(data.length >= 8){
			//产品类型，带音乐功能 (0x07)
			if ((data[7] & 0xff) == 1) {
				lamp.setProductType(1);
				lamp.setHasMusic(true);
			}else if ((data[7] & 0xff) == 2) {
				lamp.setProductType(2);
				lamp.setHasMusic(true);
			}
		}
		if(data.length >= 9){
			//双色灯亮度 (0x08)
			lamp.setLightness_d(data[8] & 0xff);
			Log.i("", "Lightness_d:" + lamp.getLightness_d());
		}
		if(data.length >= 10) {
		}
		if(data.length >= 11){
			//白光值 (0x0a)
			lamp.setWhite(data[10] & 0xff);
		}
		// Only the values 0, 1 and 2 set the state; any other value leaves it unchanged.
		if(data.length >= 12) {
			//动态模式状态 (0x0b)
			switch(data[11] & 0xff){
			case 0: lamp.setState(0); break;
			case 1: lamp.setState(1); break;
			case 2: lamp.setState(2); break;
			default: break;
			}
		}
		// An unknown lamp is queued in newLamps once. A repeated report for a lamp already queued
		// is dropped, and the queued copy stays as it was.
		if(!exist) {
			Log.i("", "Found new lamp");
			boolean exist2 = false;
			for (int i = 0; i < newLamps.size(); i++) {
				if (newLamps.get(i).getMac().equals(lamp.getMac())) {
					if (newLamps.get(i).getLampId() == lamp.getLampId()) {
						exist2 = true;
					}
				}
			}
			if (!exist2) {
				newLamps.add(lamp);
			}
		}
	}

	/**
	 * 获取指定房间中有灯的分组
	 * @param roomId
	 * @return
	 */
	public static List<OuterGroup> getOuterGroups(int roomId) {
		// Walks every index of DataService.outerGroupNames and returns a group only when the room
		// has lamps in it, named after its first lamp. Empty groups are left out, so a room with
		// no lamps gives an empty list.
		List<Lamp> allLamps = lamps;
		List<OuterGroup> outerGroups = new ArrayList<OuterGroup>();
		for (int j = 0; j < DataService.outerGroupNames.length; j++) {
			OuterGroup outerGroup = new OuterGroup();
			outerGroup.setId(j);
			List<Lamp> outerGroupLamps = new ArrayList<Lamp>();
			outerGroup.setLamps(outerGroupLamps);
			for (int i = 0; i < allLamps.size(); i++) {
				if (allLamps.get(i).getOuterGroupId() == j && allLamps.get(i).getRoomId() == roomId) {
					outerGroupLamps.add(allLamps.get(i));
				}
			}
			if (outerGroupLamps.size() == 0) {
				outerGroup.setName(DataService.outerGroupNames[j]);
			} else {
				outerGroup.setName(outerGroupLamps.get(0).getOuterGroupName());
				outerGroups.add(outerGroup);
			}
		}
		return outerGroups;
	}

	/**
	 * 独立的灯数据从Db中读取
	 */
	public static void loadLampsFromDb(Context context) {
		// Unlike loadLampsByWifiName, this neither saves nor clears lamps first. An empty table
		// leaves the current list in place, and a non-empty one replaces it with every stored
		// lamp, whatever its network.
		DbUtils db = DbHolder.getInstance().getDbUtils(context);
		try {
			List<Lamp> allLamps = db.findAll(Lamp.class);
			if (allLamps != null && allLamps.size() > 0) {
				lamps = allLamps;
			}
			Log.i("", "getLampsFromDB allLamps.size:" + lamps.size());
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 保存灯具对象到db
	 * @param context
	 */
	public static void saveLamps(Context context) {
		// Database errors are only printed, so callers are not told when a save fails.
		DbUtils db = DbHolder.getInstance().getDbUtils(context);
		try {
			db.saveOrUpdateAll(lamps);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 保存灯具对象到db并且把db中所有灯具状态设置为断开
	 * @param context
	 */
	public static void resetLamps(Context context) {
		// Saves first so that the UPDATE which follows also covers the lamps just written, leaving
		// every stored row with connected = 0. The lists are then cleared and DbHolder released;
		// onExit runs this.
		saveLamps(context);
		DbUtils db = DbHolder.getInstance().getDbUtils(context);
		try {
			Log.i("", "prepare");
			db.execNonQuery("UPDATE Lamp SET connected = 0 ;");
			Log.i("", "updated");
		} catch (DbException e) {
			e.printStackTrace();
		}
		innerGroups.clear();
		lamps.clear();
		newLamps.clear();
		selectedLamps.clear();
		DbHolder.release();
	}


	/**
	 * 初始化默认的房间对象
	 * @param context
	 * @return
	 */
	public static List<Room> createDefaultRooms(Context context) {
		// Builds four rooms in memory without saving them. Each picture path is the pictures
		// directory plus "/defaultScene" and the room name.
		List<Room> defaultRooms = new ArrayList<Room>();
		Room room1 = new Room();
		room1.setName(context.getString(R.string.SittingRoom));
		room1.setPicPath(FileLog.getPicturesDir(context) + "/defaultScene" + room1.getName());
		defaultRooms.add(room1);
		Room room2 = new Room();
		room2.setName(context.getString(R.string.BedRoom));
		room2.setPicPath(FileLog.getPicturesDir(context) + "/defaultScene" + room2.getName());
		defaultRooms.add(room2);
		Room room3 = new Room();
		room3.setName(context.getString(R.string.KitchenRoom));
		room3.setPicPath(FileLog.getPicturesDir(context) + "/defaultScene" + room3.getName());
		defaultRooms.add(room3);
		Room room4 = new Room();
		room4.setName(context.getString(R.string.WashingRoom));
		room4.setPicPath(FileLog.getPicturesDir(context) + "/defaultScene" + room4.getName());
		defaultRooms.add(room4);
		return defaultRooms;
	}

	/**
	 * 初始化默认的房间对应的默认的场景
	 * @param context
	 * @return
	 */
	public static List<Scene> createScenesForRooms(Context context) {
		// Uses the same scene and color layout as createDefaultScenes, but for every stored room.
		// The scenes are returned unsaved, and their colors carry no scene id.
		String[] sceneNames = new String[]{context.getString(R.string.Romantic), context.getString(R.string.Dinner), context.getString(R.string.Sleep)};
		DbUtils db = DbHolder.getInstance().getDbUtils(context);
		List<Room> rooms = null;
		try {
			rooms = db.findAll(Room.class);
			Log.i("", "room.size:" + rooms.size());
		} catch (DbException e1) {
			e1.printStackTrace();
		}
		List<Scene> scenes = new ArrayList<Scene>();
		// Builds three scenes per stored room without saving them; four rooms give twelve scenes.
		// rooms stays null if the query throws, and then no scene is built.
		for (int j = 0; rooms != null && j < rooms.size(); j++) {
			for (int i = 0; i < sceneNames.length; i++) {
				Scene scene = new Scene();
				scene.setRoomId(rooms.get(j).getId());
				scene.setMyOrder(i);
				scene.setName(sceneNames[i]);
				scene.setStringPath(FileLog.getPicturesDir(context) + "/defaultScene" + sceneNames[i]);
				scene.setStringBitPicPath(FileLog.getPicturesDir(context) + "/defaultScene" + sceneNames[i] + "Big");
				ArrayList<DefaultSceneColor> sceneColors = new ArrayList<DefaultSceneColor>();
				for (int k = 0; k < defaultSceneColorTable[0].length; k++) {
					DefaultSceneColor sceneColor = new DefaultSceneColor();
					sceneColor.setR(defaultSceneColorTable[i][k][0]);
					sceneColor.setG(defaultSceneColorTable[i][k][1]);
					sceneColor.setB(defaultSceneColorTable[i][k][2]);
					sceneColor.setLightness(defaultSceneColorTable[i][k][3]);
					sceneColors.add(sceneColor);
				}
				scene.defaultSceneColors = sceneColors;
				scenes.add(scene);
			}
		}
		return scenes;


	}

	/**
	 * 设置新灯的默认房间，命名灯名
	 * @param context
	 */
	public static void mergeNewLamps(Context context) {
		// Each new lamp goes to room 0, takes the next free number and is named "lamp" plus that
		// number; each nextLampId call also saves lamps. Because nextLampId counts newLamps, the
		// next call sees a number given earlier in this loop. With stored lamps 1 and 2 and no
		// other number in use, two new lamps become lamp3 and lamp4.
		for (int i = 0; i < newLamps.size(); i++) {
			newLamps.get(i).setRoomId(0);
			newLamps.get(i).setIntName(nextLampId(context));
			newLamps.get(i).setName("lamp" + newLamps.get(i).getIntName());
		}
		// Moving the lamps into lamps and emptying newLamps makes them visible to findLamp and the
		// other lookups.
		lamps.addAll(newLamps);
		newLamps.clear();
	}

	/**更新双色灯亮度
	 * @param mac
	 * @param lampId
	 * @param data
	 */
	public static void updateLightnessD(String mac, int lampId, byte[] data) {
		Lamp lamp = LampManager.findLamp(lampId, mac);
		// A lamp not yet in lamps is not found, and its report is passed over; data[0] is read as
		// 0 to 255.
		if (lamp != null) {
			Log.i("", "收到双色亮度:" + (data[0] & 0xff));
			Log.i("", "lamp.mac:" + lamp.getMac());
			lamp.setLightness_d(data[0] & 0xff);
		}

	}

	/**
	 * 进入后台时保存灯具
	 * @param context
	 */
	public static void onEnterBackground(Context context) {
		// Saves only, without clearing the lists or marking lamps disconnected as onExit does.
		saveLamps(context);
	}

	/**
	 * 退出时保存灯具并设置为断开
	 * @param context
	 */
	public static void onExit(Context context) {
		resetLamps(context);
	}
}
