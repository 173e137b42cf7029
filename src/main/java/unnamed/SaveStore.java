package unnamed;

import javax.microedition.rms.RecordStore;

public class SaveStore {
	private RecordStore store = null;

	public SaveStore() {
		try {
			store = RecordStore.openRecordStore("Trial Challenge", true);
			if (store.getNumRecords() == 0) {
				// A new store numbers records from 1, so these become IDs 1, 2 and 3, the indexes
				// read and written below.
				appendRecord("1");//sound
				appendRecord("1");//max level
				appendRecord("1");//last level
			}
		} catch (Exception e) {
			System.out.println(e.toString());
		}
	}

	/**
	 * Append a new record to the store
	 */
	private void appendRecord(String value) {
		byte[] buf = value.getBytes();
		try {
			store.addRecord(buf, 0, buf.length);
		} catch (Exception e) {
			System.err.println(e.toString());
		}
	}

	/**
	 * Write out the value to the store
	 */
	public void writeRecord(int index, String value) {
		byte[] buf = value.getBytes();
		try {
			store.setRecord(index, buf, 0, buf.length);
		} catch (Exception e) {
			System.err.println(e.toString());
		}
	}

	/**
	 * Read one record from the store
	 */
	public String readRecord(int index) {
		// Values must fit in 30 bytes. On any read failure bytesRead stays 0 and an empty string
		// is returned.
		byte[] buf = new byte[30];
		int bytesRead = 0;
		try {
			bytesRead = store.getRecord(index, buf, 0);
		} catch (Exception e) {
			System.err.println("read record " + index + " " + e.toString());
		}
		return new String(buf, 0, bytesRead);
	}

	/**
	 * Close the store
	 */
	public void closeStore() {
		try {
			store.closeRecordStore();
		} catch (Exception e) {
			System.err.println(e.toString());
		}
	}
	
	public byte getMaxLevel(){
    return Integer.valueOf(readRecord(2)).byteValue();
	}
	public byte getLastLevel(){
    return Integer.valueOf(readRecord(3)).byteValue();
  }
  private void setMaxLevel(byte level){
    // The stored maximum is only raised, never lowered.
    if(level>getMaxLevel())
      writeRecord(2, String.valueOf(level));
  }
  private void setLastLevel(byte level){
    writeRecord(3, String.valueOf(level));
  }
  
  /**
   * Save the user progress in the record
   */
  public void saveProgress(byte levelIndex){
    // Maps levelIndex to a 1-based level: index 4 gives 1 and index 10 gives 7. Results of 0 or
    // less are ignored, and results above 18 are capped.
    byte lvl = (byte) ((levelIndex-4) + 1);
    if(lvl<=0){return;}
    if(lvl>Game.MAX_LEVEL)lvl=Game.MAX_LEVEL;
    setLastLevel(lvl);
    setMaxLevel(lvl);
  }
	
	public boolean isSoundOn(){
	  if(Integer.valueOf(readRecord(1)).intValue()==1)
	    return true;
	  return false;
	}
	public void setSoundOn(boolean onOff){
	  if(onOff==true)
	    writeRecord(1,"1");
	  else
	    writeRecord(1,"0");
	}
}
