/*
 * Static helpers for logging test results and converting byte arrays. printToFile and writeToFile
 * append one timestamped result or hex-encoded item to a file, opening and closing the file on
 * each call. writeToFile relies on Bytes2HexString for its hex text. The other helpers print
 * results to the console or convert between ints and four-byte little-endian arrays.
 */
package test;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class Util
{

	/**
	 * ret 0 writes a full "success" line. ret 1 writes the timestamp and method with no newline,
	 * so the next append continues that line. Any other code is shown in hex, e.g. 255 gives "
	 * 0Xff  faild".
	 */
	public static void printToFile(String path,int ret,String method)
	{
		
		BufferedWriter out=null;
		String str;
		try
		{
			// Append mode keeps earlier results in the file.
			out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path,true)));
			Date date=new Date(); 
			SimpleDateFormat sdf=new SimpleDateFormat("yyyy_MM_dd :hh:mm:ss"); 
			str=sdf.format(date); 
			if(ret==0)
			{
				str=str+"  "+method+" success\n";
				out.write(str);
			}
			else if(1==ret)
			{
				str=str+"  "+method;
				out.write(str);
			}
			else
			{
				str=str+"  "+method+" ret="+" 0X"+ Integer.toHexString(ret)
						+"  faild\t"+"XXXXXXXX\n";
				out.write(str);
			}
			
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}finally
		{
			try
			{
				if(out!=null)
					out.close();
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
	}
	/**
	 * Shows a failure code in hex, while debugPrint shows it in decimal.
	 */
	public static void myPrint(String funcName, int iRet)
	{
		
		if (iRet == 0)
		{
			System.out.println(funcName + " success " + "");
		} else
		{
			System.out.println(funcName + " faild iRet == " + Integer.toHexString(iRet));
		}

	}
	public static void debugPrint(String funcName, int iRet)
	{
		
		if (iRet != 0)
		{
			System.out.println(funcName + " faild iRet == " + iRet);
		} else
		{
			System.out.println(funcName + " success~ == " + "");
		}

	}
	/**
	 * Returns null for a null array, and an empty string if b_len exceeds the array length.
	 */
	public static String Bytes2HexString(byte[] b,int b_len) {  
	
	    String ret = "";  
	    if(b==null)
	    	return null;
	    if (b_len > b.length)
	    	return ret;
	    for (int i = 0; i < b_len; i++) {  
	        // Masking gives 0..255, so -1 becomes "ff" rather than a sign-extended value;
	        // {0x0A,-1} gives "0aff".
	        int result = b[i] & 0xFF;  
	        String hex = Integer.toHexString(result);  
	        if (hex.length() == 1) {  
	            hex = '0' + hex;  
	        }  
	        ret += hex;  
	    }  
	    return ret; 
	}
	/**
	 * Each byte becomes a space and its unsigned decimal value, with a newline after every eighth
	 * byte; {1,200} gives " 1 200".
	 */
	public static String Bytes2String(byte[] b,int b_len) {  

	    String ret = "";  
	    if (b_len > b.length)
	    	return ret;
	    for (int i = 0; i < b_len; i++) {  
	        int result = b[i] & 0xFF;  
	        String dec = Integer.toString(result);  
	        dec =" "+dec;
	        ret+= dec;  
	        if((i+1)%8==0)
	        	ret+="\n";
	    }  
	    return ret; 
	}
	public  static void createFile(String fileName) throws IOException  
    {  
        File file=new File(fileName);  
        if(!file.exists())  
        {  
        	// Leaves an existing file untouched; an IOException from creation propagates.
        	file.createNewFile(); 
        } 
    } 
	public static void writeToFile(String path,String item,byte[] data)
	{
		
		BufferedWriter out=null;
		String str;
		try
		{
			out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path,true)));

			// Empty data writes only a blank line, without the item name.
			if(Arrays.equals("".getBytes(), data))
				str="\n";
			else
			{
				String hex_data=Bytes2HexString(data,data.length);
				str=item+"= "+hex_data+"\n";
			}
			out.write(str);
				
		
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}finally
		{
			try
			{
				if(out!=null)
					out.close();
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}
	// little-endian: lowest byte first
	public static byte[] int2Bytes(int integer)  
    {  
          
        // 0x12345678 gives {0x78,0x56,0x34,0x12}.
        byte[] bytes = new byte[4];   
        bytes[0] = (byte)(integer);   
        bytes[1] = (byte)(integer >> 8);   
        bytes[2] = (byte)(integer >> 16);   
        bytes[3] = (byte)(integer >> 24);   
        return bytes;   
    }  
	// reads a little-endian int starting at offset
	public static int Bytes2Int(byte bytes[], int offset)
	{

		// bytes must hold offset+3, or indexing throws ArrayIndexOutOfBoundsException.
		int value = 0;

		value = value | (bytes[offset + 3] & 0xFF) << 24;
		value = value | (bytes[offset + 2] & 0xFF) << 16;
		value = value | (bytes[offset + 1] & 0xFF) << 8;
		value = value | (bytes[offset] & 0xFF);

		return value;
	}
	public  static boolean compareTwoByte(byte[] first, byte[] second)
    {

        // Returns false if either array is null, even when both are.
        if ((first == null) || (second == null)) 
        {
            return false;
        }

        if (first.length != second.length) 
        {
            return false;
        }

        for (int i = 0; i < first.length; i++) 
        {
            if (first[i] != second[i]) 
            {
                return false;
            }
        }

        return true;

    }
}
