/*
 * Front end an app uses to drive veltafenScanService. Each command builds a service intent
 * carrying an action, a scan-type code and the current region list. Results come back as local
 * broadcasts to one receiver, registered when the singleton is created, which dispatches them to
 * whichever listener is set. The three listener fields decide routing: any-beacon, iBeacon and
 * region. Start methods refuse to begin one kind of scan while another kind's listener is set, so
 * stopScan, which clears all three, must come between scans of different kinds.
 */
package veltafen.SDK.VeltafenDevice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import veltafen.SDK.Beacons.AnyBeacon;
import veltafen.SDK.Beacons.iBeacon;
import veltafen.SDK.Service.veltafenScanService;
import veltafen.SDK.util.VeltafenLog;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Singleton facade over veltafenScanService. Commands go out as service intents and results come
 * back as local broadcasts. Only one kind of scan listener may be active at a time.
 */
public class VeltafenDeviceManager {

	private final String tagScanConflictMessage = "stop all tag scan first";
	private final String iBeaconScanConflictMessage = "stop ibeacon scan first";
	private final String regionScanConflictMessage = "stop Ibeacon in region scan first";

	private String lastError = null;

	private Context context;
	private boolean active = false;

	private static VeltafenDeviceManager instance;
	private BroadcastReceiver deviceReceiver;
    /**
     * Shared region list sent with every service intent; addRegion(ArrayList) replaces it with the
     * caller's own list object.
     */
    private ArrayList<Region> regions;
	private iBeaconListener iBeaconCallback;
	private AnyBeaconListener anyBeaconCallback;
	private IBeaconsInRegionListner regionListener;

	/**
	 * Scan-type codes sent under TYPE_EXTRA_KEY; stopScan sends 0 instead.
	 */
	private final int ANY_BEACON_SCAN_CODE = 100, IBEACON_SCAN_CODE = 101, REGION_SCAN_CODE = 102;
	private final String TYPE_EXTRA_KEY = "sTYPE";

	private VeltafenDeviceManager(Context context) {
		this.context = context;
		registerDeviceReceiver();
        regions = new ArrayList<Region>();
	}

	public static VeltafenDeviceManager getInstance(Context context) {
		// Only the first caller's context is kept; it is used for every later intent and for the
		// receiver, and later contexts are ignored.
		return instance == null ? instance = new VeltafenDeviceManager(context) : instance;
	}

	private void registerDeviceReceiver()
	{
		deviceReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();

				if ("gistic.veltafen.SDK.ACTION_DEVICE_DISCOVERED".equals(action)) {

					// region results arrive split into numbered list extras, starting at 1
					int listcount = intent.getIntExtra("veltafen.SDK.EXTRA_LIST_COUNT", 0);
					// Example: a count of 2 reads EXTRA_LIST1 and EXTRA_LIST2 and reports each
					// list under the region of its first beacon. The early return means such a
					// broadcast never reaches the single-device branch below.
					if(listcount>0) {
						for(int i=1; i<(listcount+1); i++) {

							ArrayList<iBeacon> ibl = intent.getParcelableArrayListExtra("veltafen.SDK.ACTION_EXTRA_LIST" + i);
							VeltafenLog.log("list", "Size ="+ibl.size()+"  Region = "+ibl.get(0).getRegion().getName());
							if(regionListener != null) {
								regionListener.IBeaconsInRegion(ibl,ibl.get(0).getRegion());
							}
						}
						return;
					}

					// A single result carries one parcelable under "dev", and its runtime type
					// picks the callback: an AnyBeacon goes only to the any-beacon listener and an
					// iBeacon only to the iBeacon listener.
					Object ob = intent.getParcelableExtra("dev");
					if(ob != null ) {

						if(ob instanceof AnyBeacon) {
							AnyBeacon ab = (AnyBeacon) ob;
							if(anyBeaconCallback != null && ab != null)
								anyBeaconCallback.onAnyBeaconFound(ab);
						}
						else if(ob instanceof iBeacon) {
							iBeacon ib = (iBeacon) ob;
							if(iBeaconCallback != null && ib != null)
								iBeaconCallback.oniBeaconFound(ib);
						}

					}
				}
				else if("gistic.veltafen.SDK.ACTION_MONITORING_UPDATE".equals(action))
				{
					Bundle data = intent.getExtras();

					// Exits are reported before entries. Both lists arrive as Serializable extras
					// and are dropped when no region listener is set.
					ArrayList<Region> exit = (ArrayList<Region>) data.getSerializable("veltafen.SDK.ACTION_EXTRA_LIST_NOTIFY_REMOVE");
					if(exit != null && regionListener != null)
					{
						for (Region r:exit) {
							VeltafenLog.log("DMRegionMonitoring","Exit Region:"+r.getName());
							regionListener.didExitRegion(r);
						}
					}

					ArrayList<Region> enter = (ArrayList<Region>) data.getSerializable("veltafen.SDK.ACTION_EXTRA_LIST_NOTIFY_ADD");
					if(enter != null && regionListener != null)
					{
						for (Region r:enter) {
							VeltafenLog.log("DMRegionMonitoring","Enter Region:"+r.getName());
							regionListener.didEnterRegion(r);
						}
					}
				}

			}
		};

		IntentFilter filter = new IntentFilter();
		filter.addAction("gistic.veltafen.SDK.ACTION_DEVICE_DISCOVERED");
		filter.addAction("gistic.veltafen.SDK.ACTION_MONITORING_UPDATE");

		LocalBroadcastManager.getInstance(context).registerReceiver(deviceReceiver,filter);

	}

	private void startScanService(int type, String action,long regionAge) {

		Intent intent = new Intent(context, veltafenScanService.class);
		// Zero means no age extra is attached, so a zero age is never sent to the service.
		if (regionAge != 0)
			intent.putExtra("veltafen.SDK.EXTRA_REGION_AGE_KEY", regionAge);
		intent.setAction(action);
		intent.putExtra(TYPE_EXTRA_KEY, type);
		Bundle bundle=new Bundle();
		// The whole current region list goes with every command, including starts and stops of
		// non-region scans.
		bundle.putSerializable("veltafen.SDK.EXTRA_REGION_KEY", regions);
		intent.putExtras(bundle);
		context.startService(intent);
	}

	private void startServiceIntent(Intent intent) {
		context.startService(intent);
	}

	private void stopScanService() {
		Intent intent = new Intent(context, veltafenScanService.class);
		context.stopService(intent);
	}

	public void removeRegion(Region region)
	{
		// Removal relies on Region.equals, and the service is told only when something was
		// actually removed.
		boolean isRemoved = regions.remove(region) ;
		if(isRemoved)
		startScanService(REGION_SCAN_CODE,"gistic.veltafen.SDK.ACTION_UPDATE_REGIONS",0);
	}

	public void addRegion(Region region)
	{
		boolean regionExists = false;
		for (Region r: regions) {
			// Regions count as duplicates when UUID, major, minor and name all match, with null
			// equal only to null. For example, two regions differing only in name are both kept.
			if((r.getUuid()==null ? region.getUuid()==null : r.getUuid().equals(region.getUuid()))   &&
					(r.getMajor()==null ? region.getMajor()==null : r.getMajor().equals(region.getMajor())) &&
					(r.getMinor()==null ? region.getMinor()==null : r.getMinor().equals(region.getMinor())) &&
					(r.getName()==null ? region.getName()==null : r.getName().equals(region.getName())) )
			{

				regionExists = true;
				break;
			}
		}
		if(!regionExists) {
		regions.add(region);
		}
		// The update is sent even when the region was a duplicate and the list did not change.
		startScanService(REGION_SCAN_CODE,"gistic.veltafen.SDK.ACTION_UPDATE_REGIONS",0);
	}

	public void addRegion(ArrayList<Region> region)
	{
		// A null list keeps the current regions but still resends them.
		if(region != null) regions = region;
		startScanService(REGION_SCAN_CODE,"gistic.veltafen.SDK.ACTION_UPDATE_REGIONS",0);
	}

	public void startAllBeaconScan(AnyBeaconListener listener) throws IllegalStateException {

		anyBeaconCallback = listener;
		// Throws IllegalStateException while an iBeacon or region listener is still set; stopScan
		// clears those listeners.
		if (iBeaconCallback != null) {
			throw new IllegalStateException(iBeaconScanConflictMessage);
		} else if (regionListener != null) {
			throw new IllegalStateException(regionScanConflictMessage);
		}
		startScanService(ANY_BEACON_SCAN_CODE, "gistic.veltafen.SDK.ACTION_START_SCANNING",0);
	}

	public void startiBeaconScan(IBeaconsInRegionListner listener,ArrayList<Region> region) throws IllegalStateException {

		regionListener = listener;
		if (iBeaconCallback != null) {
			throw new IllegalStateException(iBeaconScanConflictMessage);
		} else if (anyBeaconCallback != null) {
			throw new IllegalStateException(tagScanConflictMessage);
		}
        // The region list is updated and sent first, so the service already holds the regions when
        // the start command arrives.
        addRegion(region);
		startRegionScan(0);
	}

	public void startiBeaconScan(IBeaconsInRegionListner listener,ArrayList<Region> region,int regionAge) throws IllegalStateException {

		regionListener = listener;
		if (iBeaconCallback != null) {
			throw new IllegalStateException(iBeaconScanConflictMessage);
		} else if (anyBeaconCallback != null) {
			throw new IllegalStateException(tagScanConflictMessage);
		}
        addRegion(region);
		// The age is given in seconds here and converted to milliseconds, so 30 becomes 30000. The
		// overloads without an age pass 0, so they send no age extra.
		startRegionScan(regionAge*1000);
	}


    public void startiBeaconScan(IBeaconsInRegionListner listener, Region region) throws IllegalStateException {
        regionListener = listener;
        if (iBeaconCallback != null) {
            throw new IllegalStateException(iBeaconScanConflictMessage);
        } else if (anyBeaconCallback != null) {
            throw new IllegalStateException(tagScanConflictMessage);
        }
        addRegion(region);
        startRegionScan(0);
    }

	public void startiBeaconScan(IBeaconsInRegionListner listener, Region region,int regionAge) throws IllegalStateException {
		regionListener = listener;
		if (iBeaconCallback != null) {
			throw new IllegalStateException(iBeaconScanConflictMessage);
		} else if (anyBeaconCallback != null) {
			throw new IllegalStateException(tagScanConflictMessage);
		}
		addRegion(region);
		startRegionScan(regionAge*1000);
	}

	private void startRegionScan(int regionAge)
	{
		startScanService(REGION_SCAN_CODE, "gistic.veltafen.SDK.ACTION_START_SCANNING",regionAge);
	}

	public void startiBeaconScan(iBeaconListener listener) throws IllegalStateException {

		iBeaconCallback = listener;
		if (anyBeaconCallback != null) {
			throw new IllegalStateException(tagScanConflictMessage);
		} else if (regionListener != null) {
			throw new IllegalStateException(regionScanConflictMessage);
		}
		startScanService(IBEACON_SCAN_CODE, "gistic.veltafen.SDK.ACTION_START_SCANNING",0);
	}

	public void stopScan() {

		// All three listeners are cleared before the stop command, so broadcasts that arrive
		// afterwards are ignored by the receiver.
		iBeaconCallback = null;regionListener = null;anyBeaconCallback = null;
		// Stopping goes through startService with the stop action, so the running service handles
		// the stop itself.
		startScanService(0, "gistic.veltafen.SDK.ACTION_STOP_SCANNING",0);
	}

	private void showToast(String msg)
	{
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	public interface iBeaconListener {
		void oniBeaconFound(iBeacon iBeacon);
		void onException(Exception exp);
	}

	public interface IBeaconsInRegionListner {
		/**
		 * Called once for each numbered list in a discovery broadcast, with that list's beacons
		 * and region.
		 */
		void IBeaconsInRegion(Collection<iBeacon> b, Region region);
		void didExitRegion(Region r);
		void didEnterRegion(Region r);
	}

	public interface AnyBeaconListener {
		void onAnyBeaconFound(AnyBeacon anyBeacon);
		void onException(Exception exp);
	}
}
