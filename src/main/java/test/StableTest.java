/*
 * Stress-tests a cryptographic device through SdfJniApi, on as many threads as the first argument
 * asks for, each running test() on its own instance. Each of the three rounds opens the device and
 * a session, makes an SM2 key pair and an SM4 key under a key-encryption key, then runs loops over
 * random data of growing size. The loops cover SM3 hashing, internal and external SM2 signing, SM4
 * round trips in four modes, SM2 external encryption, SM4 MACs, a file round trip and a
 * device-info query, and the round then closes the session and device. The handle buffers filled
 * by the open calls are passed to every later call, so the device must be opened before the
 * session, and the session before anything else. Every step adds to a local ok or err counter, and
 * the totals are printed once the rounds end.
 */
package test;

import com.melnorix.jni.SdfJniApi;
import com.melnorix.util.AlgrithmID;

import java.util.Arrays;

/**
 * Has no fields: all state lives in locals of test(), so threads share nothing in Java and meet
 * only in the native device layer.
 */
public class StableTest {
	
	/**
	 * A non-numeric argument makes Integer.parseInt throw, and a count of 0 starts no threads and
	 * returns at once.
	 */
	public static void main(String args[]) throws InterruptedException
	{
		// Runs test() on the number of threads given first (1 when none), and waits for them all.
		int count = args.length > 0 ? Integer.parseInt(args[0]) : 1;
		Thread[] threads = new Thread[count];
		for (int i = 0; i < count; i++) {
			// A new instance per thread keeps each thread's counters and handles apart.
			threads[i] = new Thread(() -> new StableTest().test());
			threads[i].start();
		}
		for (Thread t : threads) {
			// Threads are joined in start order, so main returns only after every thread has
			// printed its totals.
			t.join();
		}
	}
	
	/**
	 * Returns nothing; its only output is the log lines and the per-thread totals printed after
	 * the last round.
	 */
	public void test(){
		// Counters come in ok/err pairs, and each attempt of a step adds one to exactly one member
		// of its pair.
		int rand_ok = 0;
		int rand_err = 0;
		int hash_ok = 0;
		int hash_err = 0;
		int hash_pub_ok = 0;
		int hash_pub_err = 0;
		int sign_in_ok = 0;
		int sign_in_err = 0;
		int sign_ex_ok = 0;
		int sign_ex_err = 0;
		int SM2_ENC_ok = 0;
		int SM2_ENC_err = 0;
		int SGD_SM1_ECB_ok = 0;
		int SGD_SM1_CBC_ok = 0;
		int SGD_SM1_CFB_ok = 0;
		int SGD_SM1_OFB_ok = 0;
		int SGD_SM1_ECB_err = 0;
		int SGD_SM1_CBC_err = 0;
		int SGD_SM1_CFB_err = 0;
		int SGD_SM1_OFB_err = 0;
		int SGD_SM4_ECB_ok = 0;
		int SGD_SM4_CBC_ok = 0;
		int SGD_SM4_CFB_ok = 0;
		int SGD_SM4_OFB_ok = 0;
		int SGD_SM4_ECB_err = 0;
		int SGD_SM4_CBC_err = 0;
		int SGD_SM4_CFB_err = 0;
		int SGD_SM4_OFB_err = 0;
		int SGD_SM7_ECB_ok = 0;
		int SGD_SM7_CBC_ok = 0;
		int SGD_SM7_CFB_ok = 0;
		int SGD_SM7_OFB_ok = 0;
		int SGD_SM7_ECB_err = 0;
		int SGD_SM7_CBC_err = 0;
		int SGD_SM7_CFB_err = 0;
		int SGD_SM7_OFB_err = 0;
		int MAC_ok = 0;
		int MAC_err = 0;
		int file_ok = 0;
		int file_err = 0;
		int dev_ok = 0;
		int dev_err = 0;
		
		
		
		
		final int ROUND = 3;
		/*
		 * 
		 * 参数变量
		 * 
		 */
		byte[] random_1to128k = new byte[1024*8];
		// The native open calls fill these 8-byte handle buffers, which are reused across rounds
		// and overwritten by each new open.
		byte[] DeviceHandle = new byte[8];//设备句柄
		byte[] SessionHandle = new byte[8];//会话句柄
		int iRet = 1; 
		byte[] pucHash = new byte[32];
		// HashFinal writes the digest length here, and the 32-byte pucHash it fills is what the
		// signing calls below take as input.
		int[] puiHashLength = new int[1];
		// asyIndex_1 picks the device-held key used for access rights and internal signing;
		// symIndex_1 picks the key-encryption key used to wrap every generated SM4 key.
		int asyIndex_1 = 1;//密钥索引
		int symIndex_1  = 1;
		
		// One signature buffer serves both sign paths, and each verify reads what the sign just
		// before it wrote.
		byte[] signature = new byte[128];
		// Every encrypt, decrypt and MAC call gets the same IV, which lets a decrypt undo the
		// encrypt that came before it.
		byte[] iv_16 =  new byte[]{0x01, 0x2c, 0x1c,0x15, 0x33, (byte)0x91, 0x06, 0x43, 0x55, 0x54, 0x32, 0x31, 0x22, 0x56,0x1d, (byte)0xaa};
	
		byte[] password =  "asdf1234".getBytes();
		
		SdfJniApi sja = new SdfJniApi();
		/*
		 * 
		 * 开始测试
		 * 
		 */
		for (int i = 0; i < ROUND; i++) { /** 一个大回合开始 **/
			System.out.println(">>>>>> Thread "+Thread.currentThread().getId() + " Round "+(i+1)+"START");
			
			/*
			 * 
			 * 执行之前先打开设备和会话
			 * 
			 */
			sja = new SdfJniApi();
			// A failed open ends the whole round loop, so the remaining rounds are skipped and
			// only the counts so far are printed.
			iRet = sja.SDF_OpenDevice(DeviceHandle);  //打开设备
			Util.debugPrint("Thread "+Thread.currentThread().getId() + "    SDF_OpenDevice",iRet);
			if(iRet!=0) {
				break;
			}
			
			iRet = sja.SDF_OpenSession(DeviceHandle, SessionHandle); 		//打开会话
			Util.debugPrint("Thread "+Thread.currentThread().getId() + "    SDF_OpenSession",iRet);
			if(iRet!=0) {
				// The device is closed before leaving so that a failed session does not leave it
				// open.
				sja.SDF_CloseDevice(DeviceHandle);
				break;
			}
		
			/*
			 * 
			 * 生成ECC密钥对
			 * 
			 */
			byte[] pucPrivateKey = new byte[68]; //用来装SDF_GenerateKeyPair_ECC生成的私钥
			byte[] pucPublicKey =  new byte[132];  //用来装SDF_GenerateKeyPair_ECC生成的公钥
			int uiKeyBits = 256; //填SM2支持的最大秘钥长度
			// The later loops depend on this pair: the public key feeds the second hash and
			// external verify, and the private key feeds external sign. That is why a failure here
			// releases the session and device and stops.
			iRet = sja.SDF_GenerateKeyPair_ECC(SessionHandle, AlgrithmID.SGD_SM2,uiKeyBits,pucPublicKey, pucPrivateKey); 
			Util.debugPrint("Thread "+Thread.currentThread().getId() + " SDF_GenerateKeyPair_ECC ",iRet);
			if(iRet==0) {
				System.out.println("SDF_GenerateKeyPair_ECC pucPublicKey "+Util.Bytes2HexString(pucPublicKey,pucPublicKey.length));
				System.out.println("SDF_GenerateKeyPair_ECC pucPrivateKey "+Util.Bytes2HexString(pucPrivateKey,pucPrivateKey.length));
				
			}
			if(iRet!=0) {
				sja.SDF_CloseSession(SessionHandle);
				sja.SDF_CloseDevice(DeviceHandle);
				break;
			}
		
			/*
			 * 
			 * 生成固定长度为128位，即16字节的sm4密钥
			 * 
			 */
			byte[] pucKey = new byte[16];
			int[] key_len =  new int[]{16};
			byte[] sym_keyHandle = new byte[8];
			// The key handle written here is shared by all four SM4 modes in the loop below and is
			// destroyed only after that loop. Its return code is only logged.
			iRet = sja.SDF_GenerateKeyWithKEK(SessionHandle, 128, AlgrithmID.SGD_SM4, symIndex_1, pucKey, key_len, sym_keyHandle);
			Util.debugPrint("Thread "+Thread.currentThread().getId() + " SDF_GenerateKeyWithKEK kekIndex == "+symIndex_1,iRet);
		
			/*
			 * 
			 * 获取ECC密钥的使用权限
			 * 
			 */
			iRet = sja.SDF_GetPrivateKeyAccessRight(SessionHandle, asyIndex_1, password, password.length);	
			Util.debugPrint("Thread "+Thread.currentThread().getId() + " SDF_GetPrivateKeyAccessRight asyIndex == "+asyIndex_1,iRet);
			
			/*
			 * 
			 * 对称密钥加解密
			 * 
			 */
			for (int j = 0; j < 128; j++) {
				//生成密钥加密数据源
				if(j==0) {
					// Sizes run 1 byte when j is 0, and j*1024 bytes otherwise, for example 1024,
					// 2048, up to 127*1024 = 130048. The array is reallocated each time because
					// later calls pass its length.
					random_1to128k = new byte[1];
					iRet = sja.SDF_GenerateRandom(SessionHandle, 1, random_1to128k); 
					Util.debugPrint("Thread "+Thread.currentThread().getId() + " SDF_GenerateRandom",iRet);
				}else{
					random_1to128k = new byte[j*1024];
					iRet = sja.SDF_GenerateRandom(SessionHandle, j*1024, random_1to128k); 
					Util.debugPrint("Thread "+Thread.currentThread().getId() + " SDF_GenerateRandom",iRet);
				}
				if(iRet==0) {
					rand_ok ++;
				}else {
					rand_err++;
				}
				/*
				 * 
				 * 杂凑运算初始化
				 * 
				 */
				iRet = sja.SDF_HashInit(SessionHandle, AlgrithmID.SGD_SM3, null, null, 0);
				// Init, Update and Final are chained, so each iteration adds exactly one to
				// hash_ok or hash_err, and only a full success leaves a fresh digest in pucHash.
				if(iRet==0) {
					iRet = sja.SDF_HashUpdate(SessionHandle, random_1to128k, random_1to128k.length);
					if(iRet==0) {
						iRet = sja.SDF_HashFinal(SessionHandle, pucHash, puiHashLength);
						if(iRet==0) {
							hash_ok ++;
						}else {
							hash_err ++;
						}
					}else {
						hash_err ++;
					}
				}else {
					hash_err ++;
				}
				
				//ECC内部签名验签
				iRet = sja.SDF_InternalSign_ECC(SessionHandle, asyIndex_1, pucHash, pucHash.length, signature);
				if(iRet==0) {
					iRet = sja.SDF_InternalVerify_ECC(SessionHandle, asyIndex_1, pucHash, pucHash.length, signature);
					if(iRet==0) {
						sign_in_ok ++;
					}else {
						sign_in_err ++;			
					}
				}else {
					sign_in_err ++;
				}
				
				/*
				 * 
				 * 杂凑运算，用所提供的公钥作为输入进行初始化
				 * 
				 */
				iRet = sja.SDF_HashInit(SessionHandle, AlgrithmID.SGD_SM3, pucPublicKey, "".getBytes(), 0);
				// This hash also takes the generated public key, and its result overwrites
				// pucHash, which the external sign below then uses.
				if(iRet==0) {
					iRet = sja.SDF_HashUpdate(SessionHandle, random_1to128k, random_1to128k.length);
					if(iRet==0) {
						iRet = sja.SDF_HashFinal(SessionHandle, pucHash, puiHashLength);
						if(iRet==0) {
							hash_pub_ok ++;
						}else {
							hash_pub_err ++;
						}
					}else {
						hash_pub_err ++;
					}
				}else {
					hash_pub_err ++;
				}
				/*
				 * 外部ECC签名验签
				 */
				iRet = sja.SDF_ExternalSign_ECC(SessionHandle, AlgrithmID.SGD_SM2, pucPrivateKey, pucHash, pucHash.length, signature);
				// External verify passes only if pucPrivateKey and pucPublicKey come from the same
				// pair generated at the start of the round.
				if(iRet==0) {
					iRet = sja.SDF_ExternalVerify_ECC(SessionHandle, AlgrithmID.SGD_SM2, pucPublicKey, pucHash, pucHash.length, signature);
					if(iRet==0) {
						sign_ex_ok ++;
					}else {
						sign_ex_err ++;			
					}
				}else {
					sign_ex_err ++;
				}
	
				
				// The block-cipher tests skip the 1-byte case, so they run 127 times per round,
				// always on lengths that are multiples of 1024 and therefore of SM4's 16-byte
				// block.
				if(j!=0) {
					// All four modes reuse these buffers, and each encrypt overwrites EncData and
					// EncDataLength before its own decrypt reads them.
					byte[] EncData = new byte[random_1to128k.length]; //分配空间装SDF_Encrypt返回的密文数据
					int[] EncDataLength = {random_1to128k.length};  //写入要加密的明文数据长度，并接受SDF_Encrypt返回的密文数据的长度
					byte[] pucPlainData = new byte[random_1to128k.length]; //分配空间装SDF_Decrypt返回的明文数据
					int[] puiPlainDataLength = {random_1to128k.length}; //写入要解密的密文数据长度，并接受SDF_Decrypt返回的明文数据的长度
					
					/*
					 * 
					 * 测试加解密，SGD_SM4_ECB
					 * 
					 */
					iRet = sja.SDF_Encrypt(SessionHandle, sym_keyHandle, AlgrithmID.SGD_SM4_ECB, iv_16, random_1to128k, random_1to128k.length, EncData, EncDataLength);
					if(iRet==0) {
						iRet = sja.SDF_Decrypt(SessionHandle, sym_keyHandle, AlgrithmID.SGD_SM4_ECB, iv_16, EncData, EncDataLength[0], pucPlainData, puiPlainDataLength);
						if(iRet==0) {
							// A mode counts as ok only when both calls return 0 and the decrypted
							// bytes equal the source in length and content.
							if(Arrays.equals(random_1to128k, pucPlainData)) {
								SGD_SM4_ECB_ok ++;
							}else {
								SGD_SM4_ECB_err ++;
							}
						}else {
							SGD_SM4_ECB_err ++;
						}
					}else {
						SGD_SM4_ECB_err ++;
					}
					/*
					 * 
					 * SGD_SM4_CBC
					 * 
					 */
					iRet = sja.SDF_Encrypt(SessionHandle, sym_keyHandle, AlgrithmID.SGD_SM4_CBC, iv_16, random_1to128k, random_1to128k.length, EncData, EncDataLength);
					// Same round trip as ECB, but here the chaining mode makes the shared IV part
					// of the result.
					if(iRet==0) {
						iRet = sja.SDF_Decrypt(SessionHandle, sym_keyHandle, AlgrithmID.SGD_SM4_CBC, iv_16, EncData, EncDataLength[0], pucPlainData, puiPlainDataLength);
						if(iRet==0) {
							if(Arrays.equals(random_1to128k, pucPlainData)) {
								SGD_SM4_CBC_ok ++;
							}else {
								SGD_SM4_CBC_err ++;
								
							}
						}else {
							SGD_SM4_CBC_err ++;
						}
					}else {
						SGD_SM4_CBC_err ++;
					}
					/*
					 * 
					 * SGD_SM4_CFB
					 * 
					 */
					iRet = sja.SDF_Encrypt(SessionHandle, sym_keyHandle, AlgrithmID.SGD_SM4_CFB, iv_16, random_1to128k, random_1to128k.length, EncData, EncDataLength);
					// Same round trip and counting, with the CFB mode constant passed to both
					// calls.
					if(iRet==0) {
						iRet = sja.SDF_Decrypt(SessionHandle, sym_keyHandle, AlgrithmID.SGD_SM4_CFB, iv_16, EncData, EncDataLength[0], pucPlainData, puiPlainDataLength);
						if(iRet==0) {
							if(Arrays.equals(random_1to128k, pucPlainData)) {
								SGD_SM4_CFB_ok ++;
							}else {
								SGD_SM4_CFB_err ++;
								
							}
						}else {
							SGD_SM4_CFB_err ++;
						}
					}else {
						SGD_SM4_CFB_err ++;
					}
					
					
					/*
					 * 
					 * SGD_SM4_OFB
					 * 
					 */
					iRet = sja.SDF_Encrypt(SessionHandle, sym_keyHandle, AlgrithmID.SGD_SM4_OFB, iv_16, random_1to128k, random_1to128k.length, EncData, EncDataLength);
					// Same round trip and counting, with the OFB mode constant passed to both
					// calls.
					if(iRet==0) {
						iRet = sja.SDF_Decrypt(SessionHandle, sym_keyHandle, AlgrithmID.SGD_SM4_OFB, iv_16, EncData, EncDataLength[0], pucPlainData, puiPlainDataLength);
						if(iRet==0) {
							if(Arrays.equals(random_1to128k, pucPlainData)) {
								SGD_SM4_OFB_ok ++;
							}else {
								SGD_SM4_OFB_err ++;
								
							}
						}else {
							SGD_SM4_OFB_err ++;
						}
					}else {
						SGD_SM4_OFB_err ++;
					}
					
				}
				
			}	
			System.out.println(" Thread "+Thread.currentThread().getId() + " 128   ROUND = "+(i+1));
			// The handle is destroyed once per round because all 128 iterations used it, and the
			// next round generates a new one.
			sja.SDF_DestroyKey(SessionHandle, sym_keyHandle);
				
				
			/*
			 * 
			 * 释放私钥使用权限
			 * 
			 */
			iRet = sja.SDF_ReleasePrivateKeyAccessRight(SessionHandle, asyIndex_1);
			Util.debugPrint("Thread "+Thread.currentThread().getId() + " SDF_ReleasePrivateKeyAccessRight asyIndex == "+asyIndex_1,iRet);		
			
			/*
			 * 
			 * ECC加解密
			 * 
			 */
			for(int j=1; j < 1025; j++) {
			
				// Plaintext sizes run from 1 to 1024 bytes, and a fresh SM2 pair is generated for
				// each size, giving 1024 pairs per round.
				byte[] random_1to1024 = new byte[j]; 
				iRet = sja.SDF_GenerateRandom(SessionHandle, j, random_1to1024); 
				Util.debugPrint("Thread "+Thread.currentThread().getId() + " SDF_GenerateRandom",iRet);
				byte[] outside_pri = new byte[68];
				int bit = 256; 
				byte[] outside_pub = new byte[132];
				
				// plainData is exactly j bytes, so the equality check below passes only if
				// decryption returns all j bytes unchanged.
				int[] puiDataLength = new int[]{j}; 
				byte[] plainData = new byte[j];
				// The ciphertext buffer has a fixed size for every j, and decrypt receives it with
				// no separate length.
				byte[] cData = new byte[8356]; 
				
				iRet = sja.SDF_GenerateKeyPair_ECC(SessionHandle, AlgrithmID.SGD_SM2,bit,outside_pub, outside_pri); 
				Util.debugPrint( " SDF_GenerateKeyPair_ECC ",iRet);
				// The data is encrypted with the new public key and decrypted with its private
				// key, and each size adds one to SM2_ENC_ok or SM2_ENC_err.
				iRet = sja.SDF_ExternalEncrypt_ECC(SessionHandle,AlgrithmID.SGD_SM2, outside_pub, random_1to1024, random_1to1024.length, cData);
				if(iRet==0) {
					iRet = sja.SDF_ExternalDecrypt_ECC(SessionHandle,AlgrithmID.SGD_SM2, outside_pri, cData, plainData, puiDataLength);
					if(iRet==0) {
						if(Arrays.equals(random_1to1024, plainData)) {
							SM2_ENC_ok ++;
						}else {
							SM2_ENC_err ++;
						}
					}else {
						SM2_ENC_err ++;
					}
				}else {
					SM2_ENC_err ++;
				}
			
			}
			System.out.println(" Thread "+Thread.currentThread().getId() + " 1024   ROUND = "+i);
			
			/*
			 * 
			 * MAC测试
			 * 
			 */
			for(int j=1; j<91; j++) {
				// MAC input lengths are 16*j for j from 1 to 90, that is 16, 32, up to 1440 bytes,
				// always whole SM4 blocks.
				byte[] random_16to1440 = new byte[16*j];				//最长1440字节
				iRet = sja.SDF_GenerateRandom(SessionHandle, 16*j, random_16to1440); 
				Util.debugPrint("Thread "+Thread.currentThread().getId() + " SDF_GenerateRandom",iRet);
				/*
				 * 
				 * 生成16字节的sm4密钥
				 * 
				 */
				int[] symkey_len =  new int[]{16};
				byte[] sym_keyHandle_1 = new byte[8];
				// A new key handle is generated every iteration and destroyed after its MAC, and
				// pucKey is overwritten each time.
				iRet = sja.SDF_GenerateKeyWithKEK(SessionHandle, 128, AlgrithmID.SGD_SM4, symIndex_1, pucKey, symkey_len, sym_keyHandle_1);
				Util.debugPrint("Thread "+Thread.currentThread().getId() + " SDF_GenerateKeyWithKEK kekIndex == "+symIndex_1,iRet);
				
				byte[] pucMAC = new byte[32]; //接收返回的MAC值 
				int[] puiMACLength = new int[1]; //接收返回的MAC长度
				// Only the return code is counted; the MAC value in pucMAC and its length are not
				// compared with anything.
				iRet = sja.SDF_CalculateMAC(SessionHandle, sym_keyHandle_1, AlgrithmID.SGD_SM4_CBC, iv_16,random_16to1440, random_16to1440.length, pucMAC, puiMACLength);
				if(iRet==0) {
					MAC_ok ++;
				}else {
					MAC_err++;
				}
				sja.SDF_DestroyKey(SessionHandle, sym_keyHandle_1);
			}
			System.out.println(" Thread "+Thread.currentThread().getId() + " 90   ROUND = "+i);
			
			/*
			 * 
			 * 文件操作测试
			 * 
			 */
			iRet = sja.SDF_CreateFile(SessionHandle, ("test"+Thread.currentThread().getId()).getBytes(), ("test"+Thread.currentThread().getId()).getBytes().length, 1024); //创建文件
			// Create, write, read and delete are chained, so each round adds exactly one to
			// file_ok or file_err. A failed write or read still deletes the file, so the next round
			// can create it again.
			if(iRet==0) {
				// Math.random()*10 cast to byte gives values 0 to 9, which fills the 1024 bytes
				// the file was created with.
				byte[] writeContent = new byte[1024]; //将要写入文件的数据
				
				for(int h = 0; h < 1024; h++) {
					writeContent[h] = (byte) (Math.random()*10) ;
				}
				// The file name includes the thread id, so concurrent threads create, write and
				// delete separate files.
				iRet = sja.SDF_WriteFile(SessionHandle, ("test"+Thread.currentThread().getId()).getBytes(), ("test"+Thread.currentThread().getId()).getBytes().length, 0, writeContent.length, writeContent); //向文件写内容
				if(iRet==0)  {
					int[] readLength = {1024};    //准备读取的文件长度
					byte[] pucBuffer = new byte[1024]; //用来装读出的文件内容
					 // The read counts as ok on a zero return alone; pucBuffer is not compared
					 // with writeContent.
					 iRet = sja.SDF_ReadFile(SessionHandle,("test"+Thread.currentThread().getId()).getBytes(), ("test"+Thread.currentThread().getId()).getBytes().length, 0, readLength, pucBuffer);
					 if(iRet==0) {
						 iRet = sja.SDF_DeleteFile(SessionHandle,("test"+Thread.currentThread().getId()).getBytes(), ("test"+Thread.currentThread().getId()).getBytes().length);
						 if(iRet==0) {
							 file_ok ++;
						 }else {
							 file_err++;
						 }
					 }else {
						 file_err++;
						 sja.SDF_DeleteFile(SessionHandle,("test"+Thread.currentThread().getId()).getBytes(), ("test"+Thread.currentThread().getId()).getBytes().length);
					 }
				}else {
					file_err++;
					sja.SDF_DeleteFile(SessionHandle,("test"+Thread.currentThread().getId()).getBytes(), ("test"+Thread.currentThread().getId()).getBytes().length);
				} 
			}else {
				// Creation failed, so there is no file to delete.
				file_err++;
			}
			System.out.println(" Thread "+Thread.currentThread().getId() + " FILE   ROUND = "+i);
			
			/*
			 * 
			 * 获取设备信息
			 * 
			 */
			byte[] deviceInfo = new byte[1024];
			// Only the return code is counted; the 1024-byte info buffer is not read.
			iRet = sja.SDF_GetDeviceInfo(SessionHandle, deviceInfo);
			if(iRet==0) {
				dev_ok ++;
			}else {
				dev_err++;
			}
			System.out.println(" Thread "+Thread.currentThread().getId() + " DEVICEINFO ROUND = "+i);
			
			/*
			 * 
			 * 结束测试前关闭会话和设备
			 * 
			 */
			iRet = sja.SDF_CloseSession(SessionHandle);
			Util.debugPrint("    SDF_CloseSession",iRet);
			// The device is closed after its session, the reverse of the opening order, and the
			// next round opens a new pair.
			iRet = sja.SDF_CloseDevice(DeviceHandle);
			Util.debugPrint("    SDF_CloseDevice",iRet);
			System.out.println(">>>>>> Thread "+Thread.currentThread().getId() + " Round "+(i+1)+"over!");
		}
		// After three full rounds the totals are 384 each for random, both hashes and both sign
		// paths, 381 per SM4 mode, 3072 SM2 encryptions, 270 MACs, and 3 each for file and device.
		System.out.println(" Thread "+Thread.currentThread().getId() + " rand_ok "+rand_ok+" rand_err "+rand_err);
		System.out.println(" Thread "+Thread.currentThread().getId() + " hash_ok "+hash_ok+" hash_err "+hash_err);
		System.out.println(" Thread "+Thread.currentThread().getId() + " hash_pub_ok "+hash_pub_ok+" hash_pub_err "+hash_pub_err);
		System.out.println(" Thread "+Thread.currentThread().getId() + " sign_in_ok "+sign_in_ok+" sign_in_err "+sign_in_err);
		System.out.println(" Thread "+Thread.currentThread().getId() + " sign_ex_ok "+sign_ex_ok+" sign_ex_err "+sign_ex_err);
		System.out.println(" Thread "+Thread.currentThread().getId() + " SM2_ENC_ok "+SM2_ENC_ok+" SM2_ENC_err "+SM2_ENC_err);
		System.out.println(" Thread "+Thread.currentThread().getId() + " SGD_SM1_ECB_ok "+SGD_SM1_ECB_ok+" SGD_SM1_ECB_err "+SGD_SM1_ECB_err);
		System.out.println(" Thread "+Thread.currentThread().getId() + " SGD_SM1_CBC_ok "+SGD_SM1_CBC_ok+" SGD_SM1_CBC_err "+SGD_SM1_CBC_err);
		System.out.println(" Thread "+Thread.currentThread().getId() + " SGD_SM1_CFB_ok "+SGD_SM1_CFB_ok+" SGD_SM1_CFB_err "+SGD_SM1_CFB_err);
		System.out.println(" Thread "+Thread.currentThread().getId() + " SGD_SM1_OFB_ok "+SGD_SM1_OFB_ok+" SGD_SM1_OFB_err "+SGD_SM1_OFB_err);
		System.out.println(" Thread "+Thread.currentThread().getId() + " SGD_SM4_ECB_ok "+SGD_SM4_ECB_ok+" SGD_SM4_ECB_err "+SGD_SM4_ECB_err);
		System.out.println(" Thread "+Thread.currentThread().getId() + " SGD_SM4_CBC_ok "+SGD_SM4_CBC_ok+" SGD_SM4_CBC_err "+SGD_SM4_CBC_err);
		System.out.println(" Thread "+Thread.currentThread().getId() + " SGD_SM4_CFB_ok "+SGD_SM4_CFB_ok+" SGD_SM4_CFB_err "+SGD_SM4_CFB_err);
		System.out.println(" Thread "+Thread.currentThread().getId() + " SGD_SM4_OFB_ok "+SGD_SM4_OFB_ok+" SGD_SM4_OFB_err "+SGD_SM4_OFB_err);
		System.out.println(" Thread "+Thread.currentThread().getId() + " SGD_SM7_ECB_ok "+SGD_SM7_ECB_ok+" SGD_SM7_ECB_err "+SGD_SM7_ECB_err);
		System.out.println(" Thread "+Thread.currentThread().getId() + " SGD_SM7_CBC_ok "+SGD_SM7_CBC_ok+" SGD_SM7_CBC_err "+SGD_SM7_CBC_err);
		System.out.println(" Thread "+Thread.currentThread().getId() + " SGD_SM7_CFB_ok "+SGD_SM7_CFB_ok+" SGD_SM7_CFB_err "+SGD_SM7_CFB_err);
		System.out.println(" Thread "+Thread.currentThread().getId() + " SGD_SM7_OFB_ok "+SGD_SM7_OFB_ok+" SGD_SM7_OFB_err "+SGD_SM7_OFB_err);
		System.out.println(" Thread "+Thread.currentThread().getId() + " MAC_ok "+MAC_ok+" MAC_err "+MAC_err);
		System.out.println(" Thread "+Thread.currentThread().getId() + " file_ok "+file_ok+" file_err "+file_err);
		System.out.println(" Thread "+Thread.currentThread().getId() + " dev_ok "+dev_ok+" dev_err "+dev_err);
	}	
}
