/*
 * Polls live parameter values. pidList holds the active PIDs to request, and start() loads the
 * parameter map from scannerHandler and queues a request for every listed PID. parseMessage()
 * feeds each reply to every active parameter whose mode and PID match it. After the reply for the
 * last listed PID, pulseUpdate(null) marks a full round. removeActivePid() rebuilds the whole
 * queue.
 */
package scanner.ScannerModes;

import java.util.Iterator;
import java.util.Vector;

import obd2.OBD2Message;

import scanner.ScannerActiveParameter;
import scanner.ScannerActivePid;
import scanner.ScannerHandler;
import scanner.ScannerMode;
import scanner.ScannerParameter;
import scanner.ScannerParameterMap;
import scanner.ScannerPassivePid;
import scanner.ScannerPid;

public class ScannerDataMode extends ScannerMode {
	private ScannerParameterMap parameterMap;
	private Vector<ScannerActivePid> pidList = new Vector<ScannerActivePid>();
		
	public ScannerDataMode(Object passValue){
	}
	
	public void addActivePid(ScannerActivePid pid){
		if(pidList.contains(pid) == false){
			pidList.add(pid);
			// Duplicates are skipped. A new PID is requested at once only when a handler exists
			// and modeState is 0; otherwise it waits for the next rebuild.
			if(obd2Handler != null && modeState == 0){
				obd2Handler.requestPid(pid.getEcu(), pid.getMode(),pid.getPid(),true);
			}
		}
	}
	
	public void removeActivePid(ScannerActivePid pid){
		pidList.remove(pid);
		updateObd2TxBuffer();
	}
	
	/**
	 * Adds every PID in the active map without requesting any; the next start() or
	 * removeActivePid() queues them. The cast requires that map to hold only ScannerActivePid
	 * entries.
	 */
	public void addAllActivePids(ScannerHandler scannerHandler){
		if(scannerHandler == null){
			parameterMap = null;
		}else{
			parameterMap = scannerHandler.getParameterMap();
		}
		if(parameterMap == null || parameterMap.getActivePidMap() == null){
			return;
		}
		
		Iterator<ScannerPid> itr = parameterMap.getActivePidMap().iterator();
		while(itr.hasNext()){
			ScannerPid activePid = itr.next();
			if(pidList.contains(activePid) == false){
				pidList.add((ScannerActivePid) activePid);
			}
		}
	}
	
	public Vector<ScannerActivePid> getPidList(){
		return pidList;
	}
	
	public void clearAllPids(){
		if(pidList != null)pidList.clear();
		if(obd2Handler != null){
			obd2Handler.abortTx();
			obd2Handler.clearTxBuffer();
		}
	}
	
	/**
	 * Drops queued and in-flight requests, then requests each listed PID in list order, so the
	 * list's last element is also the last request sent.
	 */
	private void updateObd2TxBuffer(){
		obd2Handler.clearTxBuffer();
		obd2Handler.abortTx();
		Iterator<ScannerActivePid> itr = pidList.iterator();
		while(itr.hasNext()){
			ScannerActivePid activePid = itr.next();
			obd2Handler.requestPid(activePid.getEcu(),activePid.getMode(),activePid.getPid(),true);
		}
	}
	
	@Override
	public void start() {
		if(scannerHandler == null){
			parameterMap = null;
		}else{
			parameterMap = scannerHandler.getParameterMap();
		}
		// With no map or no active map there is nothing to poll, so the mode finishes without
		// queuing a request.
		if(parameterMap == null || parameterMap.getActivePidMap() == null){
			finish();
			return;
		}
		
		updateObd2TxBuffer();
	}

	@Override
	public void update() {
	}

	@Override
	public void parseMessage(OBD2Message obd2Message) {
		boolean updateParams = false;
		Iterator<ScannerParameter> itr = parameterMap.iterator();
		while(itr.hasNext()){
			ScannerParameter scannerParam = itr.next();
			if(scannerParam instanceof ScannerActiveParameter){
				ScannerPid activePid = ((ScannerActiveParameter)scannerParam).getPid();
				if(activePid != null && !(activePid instanceof ScannerPassivePid)){
					// A reply mode is the request mode plus 0x40, so a mode 0x01 PID matches a
					// 0x41 reply.
					if(((ScannerActivePid)activePid).getMode() == obd2Message.getMode()-0x40){
						if(((ScannerActivePid)activePid).getPid() == obd2Message.getPid()){
							scannerParam.parseValue(obd2Message.getBuffer());
							// The reference comparison with the list's last element marks the end
							// of a round, because that PID is requested last.
							if(pidList.size() > 0 && activePid == pidList.lastElement()){
								updateParams = true;
							}
						}
					}
				}
			}
		}
		if(updateParams)pulseUpdate(null);
	}
	
}
