import javax.microedition.rms.RecordStore;

//***************************************************************************
public class SaveData 
{	//save data structure
	
	/**
	 * Index offset added to both table sizes; at 0 the ints hold 45 slots and the strings 50.
	 */
	private int baseOffset = 0;
	private int maxInts = 45;
	private int maxStrings = 50;
	private int intCount;
	private int stringCount = maxStrings + baseOffset;
	private int[] intValues;	
	private String[] stringValues;
	
	//---------------------------------------------------------
	public SaveData()
	{	//construct
		
		// The int count is set before the arrays are made, so loadInfo2 reads into a 45-slot
		// array.
		intCount = maxInts + baseOffset;
		
		stringValues = new String [stringCount];
		intValues = new int [intCount];
		
		for (int i = 0; i < stringCount; i++)
		{
			stringValues[i] = "";
		}
		
		for (int i = 0; i < intCount; i++)
		{
			intValues[i] = 0;
		}
		
		// Loading runs at construction, so a new object starts with whatever record 1 holds, or
		// with zeros and empty strings if the store is new.
		loadInfo2();
	}
	
	//---------------------------------------------------------	
	public static void deleteStore()
	{	//delete the whole record store (ints and strings saved in one record)
			
		try {	RecordStore.deleteRecordStore("rqfa2");

		} catch (Exception e){}
	}
	
	//---------------------------------------------------------	
	public void loadInfo2()
	{	//read all ints and strings from record 1 (creates it first if the store is empty)
		
		int index = 0;
		int len;
		byte[] stringBytes;
		RecordStore recStore = null;
		
		try
		{
			// Opening with create=true makes the store if it is absent, so a first run writes
			// defaults instead of failing.
			recStore = RecordStore.openRecordStore("rqfa2", true);
			// An empty store is filled with the current defaults first, so getRecord(1) below
			// always finds a record.
			if (recStore.getNumRecords() <= 0)
				saveInfo2();
			
			byte[] data = recStore.getRecord(1);
			
						
			// Counts are two 7-bit bytes, high first: 45 is stored as 0 and 45, and 200 as 1 and
			// 72.
			intCount = data[index++]*128;
			intCount += data[index++];
	
			// The count comes from the record, not from maxInts, so a stored count over 45
			// overruns intValues and the catch stops the load partway.
			for (int i = 0; i < intCount; i++)
			{	//each int: sign byte + 3 bytes of 7 bits
				
				// Three 7-bit digits hold magnitudes up to 2097151. For example, 300 is stored as
				// 0, 2, 44, which reads back as 2*128 + 44.
				intValues[i] = data[index+1] * 128*128;
				intValues[i] += data[index + 2] * 128;
				intValues[i] += data[index + 3];
				
				if (data[index] == 1)	//negative ?
					intValues[i] = -intValues[i];
				
				index += 4;	//4 bytes for next int
			}
			
			stringCount = data[index++]*128;
			stringCount += data[index++];
			
			for (int i = 0; i < stringCount; i++)
			{
				len = data[index++]*128 + data[index++];
				stringBytes = new byte[len];
				
				for (int j = 0; j < len; j++)
					stringBytes[j] = data[index++];
	
				// Strings are rebuilt with the platform default encoding, the same one getBytes
				// uses when saving.
				stringValues[i] = new String(stringBytes);
			}
			
			recStore.closeRecordStore();
			
		} catch (Exception e){
			
			System.out.println ("In loadInfo(recstore): Exception caught:" + e);
			if (recStore != null)
				try { recStore.closeRecordStore(); } catch (Exception e2) {}
		}
	}
	
	//---------------------------------------------------------	
	int getInt(int index)
	{	//will return int saved at this index
		
		// An out-of-range index is only logged here; the array access below still throws when the
		// index is past the array.
		if (index >= maxInts)
			System.out.println ("Record error: tries to load int [" + index + "]");
		
		return intValues[index];
	}
		
	//---------------------------------------------------------	
	String getString(int index)
	{	//will return string saved at this index
		
		if (index >= maxStrings)
			System.out.println ("Record error: tries to load Str [" + index + "]");
		
		return stringValues[index];
	}
	
	//---------------------------------------------------------	
	public void saveInfo2()
	{	//write all ints (sign byte + 3 bytes of 7 bits each) and strings to record 1
		
		RecordStore recStore = null;
		
		try{

			recStore = RecordStore.openRecordStore("rqfa2",true);

			// setRecord needs record 1 to exist, so a one-byte placeholder is added to an empty
			// store before the real write.
			if (recStore.getNumRecords() <= 0) {			//ensure atleast one record exists
				recStore.addRecord (new byte [1],0,1);
			}
			
			int index = 0;
			int stringsLength = 0;
			int len = 0;
			
			for (int i = 0; i< stringCount; i++)
				stringsLength += 2 + stringValues[i].getBytes().length;

			// The buffer size is the 2-byte int count, plus 4 bytes per int, plus the 2-byte
			// string count, plus 2 length bytes and the bytes of each string.
			byte[] data = new byte [2 + intCount*4 + 2 + stringsLength ];

			
			data[index++] = (byte)(intCount / 128);							
			data[index++] = (byte)(intCount % 128);
				
			for(int i = 0; i < intCount; i++)
			{	//write each int
				
				int next = intValues[i];

				if (next < 0)
				{
					data[index++] = 1;				//negative ?
					// Magnitude is kept separately from sign; negating Integer.MIN_VALUE leaves it
					// negative.
					next = -next;								//back to positive; work with it now!
				}
				else
					data[index++] = 0;
				
				// Only the low 21 bits fit in three 7-bit digits; a magnitude of 2097152 or more
				// makes the top byte exceed 127 and reload wrong.
				data[index++] = (byte)(next / (128*128));
				data[index++] = (byte)((next & (128*128-1)) / 128);
				data[index++] = (byte)(next & (128-1));
			}
			
			data[index++] = (byte)(stringCount / 128);
			data[index++] = (byte)(stringCount % 128);
			
			for(int i = 0; i < stringCount; i++)
			{		
				byte[] stringBytes = stringValues[i].getBytes();
				
				len = stringBytes.length;
				
				// String lengths use the same two 7-bit bytes, so each string must be under 16384
				// bytes.
				data[index++] = (byte)(len / 128);
				data[index++] = (byte)(len % 128);
				
				for (int j = 0; j < len; j++)
					data[index++] = stringBytes[j];	

			}	
		
			// The whole record is replaced in one write, so ints and strings always stay together
			// in record 1.
			recStore.setRecord(1, data, 0, data.length);			
			recStore.closeRecordStore();
			
		} catch (Exception e){
			
			System.out.println ("In saveInfo(recstore): Exception caught:" + e);
			if (recStore != null)
				try { recStore.closeRecordStore(); } catch (Exception e2) {}
		}
	}
	
	//---------------------------------------------------------	
	public void setInt(int index, int value)
	{	//will set int at this 0-included index
		
		// Out-of-range sets are dropped without a message, unlike the getters.
		if (index < maxInts)
		{
			intValues[index] = value;
		}
		
	}
	
	//---------------------------------------------------------	
	public void setString(int index, String value)
	{	//will set string at this 0-included index
		
		if (index < maxStrings)
		{
			stringValues[index] = value;
		}
	}
}
