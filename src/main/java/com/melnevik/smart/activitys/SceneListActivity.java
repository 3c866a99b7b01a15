/*
 * Lists the scenes stored locally for the current host and user, then asks the host for its scene
 * checksum with command 160. When that checksum differs from the stored one, the full list is
 * pulled in 144 pages of ten. Each page is parsed on the answer callback into the shared page
 * field. onHandleMessage then appends the page to syncList before it requests the next page. When
 * the last page arrives, the stored scenes are replaced and the new checksum is saved. Scenes
 * returned by EditSceneActivity with result code 1 are inserted or updated, and the list is
 * reloaded.
 */
package com.melnevik.smart.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.melnevik.jianshuzhineng.R;
import com.melnevik.smart.data.Scene;
import com.melnevik.smart.sql.SqlFeatureValue;
import com.melnevik.smart.sql.SqlScene;
import com.melnevik.smart.widgets.MyListView;
import com.melnevik.smart.xmlparser.JsonParserPeripheralList;
import com.melnevik.smart.xmlparser.JsonParserSceneList;

import java.util.ArrayList;
import java.util.List;

/**
 * The scenes of the current host, as stored in SqlScene; synced from the host (144 pages) when its
 * scene checksum (160) differs. Add / tap open EditSceneActivity, which sends the scene and
 * returns it; this screen stores it.
 */
public class SceneListActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	/**
	 * Each 144 request covers an inclusive range of this many indices.
	 */
	private static final int PAGE_SIZE = 10;
	private static final int CODE_ADD = 1;
	private static final int CODE_EDIT = 2;
	/**
	 * Message codes posted from onSendCmdAnswer to onHandleMessage during the sync.
	 */
	private static final int START_SYNC = 0;
	private static final int SYNC_ING = 1;
	private static final int SYNC_DONE = 2;
	private static final int NO_NEED_SYNC = 3;
	private static final int OPERATION_FAIL = 4;
	private static final int FORMAT_ERR = 5;

	private MyListView listview;
	private ArrayAdapter<String> adp;
	private List<Scene> scenes;
	private List<Scene> page;
	private List<Scene> syncList = new ArrayList<Scene>();
	private String guid;
	private String uid;
	private String newCrc;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scene_list);
		findViewById(R.id.backtolast).setOnClickListener(this);
		findViewById(R.id.addnew).setOnClickListener(this);
		listview = (MyListView) findViewById(R.id.lv_scenelist);
		listview.setRefreshEnable(false);
		listview.setLoadEnable(false);
		listview.setOnItemClickListener(this);
		// With no current host the screen closes before guid is read; the list view has already
		// been set up.
		if (MyAppContext.getInstance().getCurrentNode() == null) {
			finish();
			return;
		}
		guid = MyAppContext.getInstance().getCurrentNode().getGUID();
		uid = MyAppContext.getInstance().getLoginUserId();
		adp = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		listview.setAdapter(adp);
		loadFromSql();
		sendXmlCmd(160, 160, "");
	}

	/** Shows the stored scenes; positions match getScenes, as EditSceneActivity expects. */
	private void loadFromSql() {
		// The adapter rows are built in the same order as scenes, so a list position is an index
		// into scenes.
		scenes = new SqlScene(this, uid).getScenes(guid);
		adp.clear();
		for (Scene s : scenes)
			adp.add(getString(R.string.automation_scene_row, s.name, s.actions.size()));
	}

	private void askScenes(int start) {
		// The range is inclusive: start 1 asks for 1..10, and start 11 asks for 11..20.
		sendXmlCmd(144, 144, JsonParserSceneList.buildAskSceneList(144, start, start + PAGE_SIZE - 1));
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.backtolast) {
			finish();
		} else if (v.getId() == R.id.addnew) {
			startActivityForResult(new Intent(this, EditSceneActivity.class).putExtra("mode", "ADD_MODE"), CODE_ADD);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Positions past the end of scenes are ignored.
		if (position < scenes.size()) {
			Intent intent = new Intent(this, EditSceneActivity.class);
			intent.putExtra("mode", "EDIT_MODE");
			intent.putExtra("index", position);
			startActivityForResult(intent, CODE_EDIT);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 1 with data is stored; any other result changes nothing.
		if (resultCode != 1 || data == null)
			return;
		Scene scene = (Scene) data.getSerializableExtra("scene");
		SqlScene sql = new SqlScene(this, uid);
		// CODE_ADD inserts the scene; any other request code updates it.
		if (requestCode == CODE_ADD)
			sql.insertScene(scene, guid);
		else
			sql.updateScene(scene, guid);
		loadFromSql();
	}

	@Override
	public void onSendCmdAnswer(int errno, String GUID, String content, short cmd, short idx) {
		switch (cmd) {
		case 160:
			// Both a non-zero errno and a null checksum count as failure.
			newCrc = errno == 0 ? new JsonParserPeripheralList().parserCrc(content, 3) : null;
			if (newCrc == null) {
				handler.sendEmptyMessage(OPERATION_FAIL);
			} else {
				String lastCrc = new SqlFeatureValue(this, uid).getValue(guid, SqlFeatureValue.SCENE_VALUE);
				// The sync is skipped only when the checksums match, ignoring case, and the stored
				// one is non-empty. An empty or null stored value always starts a sync.
				handler.sendEmptyMessage(newCrc.equalsIgnoreCase(lastCrc) && !"".equals(lastCrc) ? NO_NEED_SYNC : START_SYNC);
			}
			break;
		case 144:
			if (errno != 0) {
				handler.sendEmptyMessage(OPERATION_FAIL);
				break;
			}
			try {
				JsonParserSceneList p = new JsonParserSceneList();
				// The page field is overwritten by every answer. It is read in onHandleMessage
				// before the next page is requested, so pages do not overlap.
				page = p.parserSceneList(content);
				// For example, start 1 with count 10 and sum 25 gives next 11, and 11 < 26, so 11
				// is asked next. At start 21 with count 5, next is 26, which is not below 26, so
				// the sync is done.
				int next = p.getStartIndex() + p.getCount();
				if (next < p.getSumCount() + 1)
					handler.sendMessage(handler.obtainMessage(SYNC_ING, 0, next));
				else
					handler.sendEmptyMessage(SYNC_DONE);
			} catch (Exception e) {
				e.printStackTrace();
				// A parse error stops the sync; nothing is stored and the checksum is not updated,
				// so the next visit tries again.
				handler.sendEmptyMessage(FORMAT_ERR);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onHandleMessage(Message msg) {
		switch (msg.what) {
		case START_SYNC:
			// Any partial list from an earlier sync is cleared first, so scenes are not
			// duplicated.
			syncList.clear();
			MyAppContext.makeToast(R.string.needsyncdevicelist);
			// The first page starts at index 1.
			askScenes(1);
			break;
		case SYNC_ING:
			syncList.addAll(page);
			askScenes(msg.arg2);
			break;
		case SYNC_DONE:
			syncList.addAll(page);
			// All stored scenes for this host are replaced before the checksum is saved, so a
			// matching checksum means the full set was written.
			new SqlScene(this, uid).resetScenes(syncList, guid);
			new SqlFeatureValue(this, uid).updateValue(guid, SqlFeatureValue.SCENE_VALUE, newCrc);
			loadFromSql();
			MyAppContext.makeToast(R.string.done);
			break;
		case NO_NEED_SYNC:
			MyAppContext.makeToast(R.string.done);
			break;
		case OPERATION_FAIL:
			MyAppContext.makeToast(R.string.fail);
			break;
		case FORMAT_ERR:
			MyAppContext.makeToast(R.string.formaterror);
			break;
		default:
			break;
		}
	}
}
