/*
 * Runs one scripted pass over a native cryptographic device through SdfJniApi and prints the
 * status code of every call with Util.myPrint. test() opens a device and then a session. It works
 * through sections for keys stored inside the device, key pairs held in Java arrays, symmetric
 * session keys, hashing and cipher modes, device information and device files. It then closes the
 * session and the device. All calls share the 8-byte session handle, and one 8-byte keyHandle
 * array carries each session key from the call that creates or imports it to the encrypt, decrypt
 * and destroy calls that follow.
 */
package test;

import com.melnorix.jni.SdfJniApi;
import com.melnorix.util.AlgrithmID;

import java.util.Arrays;

/**
 * Has no fields, so every value the test uses lives in locals of test().
 */
public class SmokingTest {
	
	/**
	 * The calls must run in this order because later calls read arrays that earlier calls filled,
	 * such as signature, pubEncKey, cData, ecc_enData_1 and EncData. No iRet is checked before the
	 * next call, so a failed step shows only in its printed line and every later step still runs.
	 */
	public void test(){
		
		// Indexes 21 and 22 name the asymmetric key pairs whose private-key rights are requested
		// with password, and symIndex_1 names the key-encryption key used in the KEK steps. The
		// printed instructions ask for these keys to exist before the run.
		int asyIndex_1 = 21;
		int asyIndex_2 = 22;
		int symIndex_1 = 21;
		// These are IV buffers for 16-byte and 8-byte blocks. iv_16 and iv_8 are filled by
		// SDF_GenerateRandom, and the _bak arrays receive copies right after that.
		byte iv_16[] = new byte[16];
		byte iv_16_bak[] = new byte[16];
		byte iv_8[] = new byte[8];
		byte iv_8_bak[] = new byte[8];
		// Eight bytes in the platform default charset. The same array and its length go to every
		// SDF_GetPrivateKeyAccessRight call.
		byte[] password = "asdf1234".getBytes();
		
        SdfJniApi sja = new SdfJniApi();
        
        // Both handles are 8-byte arrays. DeviceHandle is opened before SessionHandle, which every
        // later call takes, and the two are closed in reverse order at the end.
        byte[] DeviceHandle = new byte[8];
        byte[] SessionHandle = new byte[8];
        int iRet = 1;
        System.out.println("");
        System.out.println("asy inner key manger start ===========>");
        System.out.println("01- before test, please generate asy key, password asdf1234, index == " + asyIndex_1);
        iRet = sja.SDF_OpenDevice(DeviceHandle);
        Util.myPrint("    SDF_OpenDevice",iRet);
        iRet = sja.SDF_OpenSession(DeviceHandle, SessionHandle);
        Util.myPrint("    SDF_OpenSession",iRet);
        
        byte[] data_32_random = new byte[32];
        // 'a' + i runs from 97 to 128. The last value, 128, does not fit a signed byte, so the
        // cast stores it as -128.
        for(int i = 0 ; i < 32; i++){
    		data_32_random[i] = (byte) ('a' + i);
    	} 
    	// data_32 is the 32-byte message used by the sign, verify, encrypt, MAC and hash steps.
    	// Its content comes from SDF_GenerateRandom, not from a fixed pattern.
    	byte[] data_32 = new byte[32];
    	iRet = sja.SDF_GenerateRandom(SessionHandle,data_32.length,data_32);
    	Util.myPrint("    SDF_GenerateRandom random_len == " + data_32.length,iRet);
    	
    	iRet = sja.SDF_GenerateRandom(SessionHandle,iv_16.length,iv_16);
    	Util.myPrint("    SDF_GenerateRandom random_len == " + iv_16.length,iRet);
    	iRet = sja.SDF_GenerateRandom(SessionHandle,iv_8.length,iv_8);
    	Util.myPrint("    SDF_GenerateRandom random_len == " + iv_8.length,iRet);
    	
    	// The copies are taken right after generation, before any cipher call receives iv_16, so
    	// the _bak arrays keep the values as generated.
    	System.arraycopy(iv_16, 0, iv_16_bak, 0,16);
    	System.arraycopy(iv_8, 0, iv_8_bak, 0,8);
    	
    	
    	
        // The same buffer later takes the output of SDF_ExternalSign_ECC, which replaces this
        // internal signature.
        byte[] signature = new byte[128];
        // Access to the private key at asyIndex_1 is requested before the internal sign and the
        // import below. It is released again at step 13 of this section.
        iRet = sja.SDF_GetPrivateKeyAccessRight(SessionHandle,asyIndex_1,password,password.length);
        Util.myPrint("03- SDF_GetPrivateKeyAccessRight asyIndex == " + asyIndex_1,iRet);
        
        iRet = sja.SDF_InternalSign_ECC(SessionHandle,asyIndex_1,data_32,data_32.length,signature);
        Util.myPrint("04- SDF_InternalSign_ECC asyIndex == " + asyIndex_1,iRet);
        
        // Verifies the new signature with the same index. Step 07 then checks it again with the
        // exported key in pubSignKey, so both checks see the same data and signature.
        iRet = sja.SDF_InternalVerify_ECC(SessionHandle,asyIndex_1,data_32,data_32.length,signature);
        Util.myPrint("05- SDF_InternalVerify_ECC asyIndex == " + asyIndex_1,iRet);
        
        byte[] pubSignKey = new byte[132];
        iRet = sja.SDF_ExportSignPublicKey_ECC(SessionHandle,asyIndex_1,pubSignKey);
        Util.myPrint("06- SDF_ExportSignPublicKey_ECC asyIndex == " + asyIndex_1,iRet);
        
        iRet = sja.SDF_ExternalVerify_ECC(SessionHandle,AlgrithmID.SGD_SM2,pubSignKey,data_32,data_32.length,signature);
        Util.myPrint("07- SDF_ExternalVerify_ECC ",iRet);
        
        // cData holds ciphertext from several encrypt calls in turn. Step 10 overwrites the step
        // 08 result, and the import at step 11 reads that second ciphertext.
        byte[] cData = new byte[8356];
        iRet = sja.SDF_ExternalEncrypt_ECC(SessionHandle,AlgrithmID.SGD_SM2,pubSignKey,data_32,data_32.length,cData);
		Util.myPrint("08- SDF_ExternalEncrypt_ECC pubSignKey",iRet);
		
		byte[] pubEncKey = new byte[132];
        iRet = sja.SDF_ExportEncPublicKey_ECC(SessionHandle,asyIndex_1,pubEncKey);
        Util.myPrint("09- SDF_ExportEncPublicKey_ECC asyIndex == " + asyIndex_1,iRet);
        
        byte[] data_16 = new byte[16];
      	iRet = sja.SDF_GenerateRandom(SessionHandle,data_16.length,data_16);
      	Util.myPrint("    SDF_GenerateRandom data_len == " + data_16.length,iRet);
        
        // Encrypts the 16 random bytes of data_16 under the exported encryption public key of
        // asyIndex_1. The import that follows uses the same index, so it reads ciphertext built
        // for that key pair.
        iRet = sja.SDF_ExternalEncrypt_ECC(SessionHandle,AlgrithmID.SGD_SM2,pubEncKey,data_16,data_16.length,cData);
		Util.myPrint("10- SDF_ExternalEncrypt_ECC encKey",iRet);
		
		// keyHandle receives the handle of the imported key. The key is destroyed right after, and
		// this same array is reused for every later session key.
		byte[] keyHandle = new byte[8];
        iRet = sja.SDF_ImportKeyWithISK_ECC(SessionHandle,asyIndex_1,cData,keyHandle);
        Util.myPrint("11- SDF_ImportKeyWithISK_ECC ",iRet);
		
		iRet = sja.SDF_DestroyKey(SessionHandle,keyHandle);
		Util.myPrint("12- SDF_DestroyKey ",iRet);
		
        iRet = sja.SDF_ReleasePrivateKeyAccessRight(SessionHandle,asyIndex_1);
        Util.myPrint("13- SDF_ReleasePrivateKeyAccessRight asyIndex == " + asyIndex_1,iRet);
        
        
        System.out.println("asy inner key manger end ===========>");
        System.out.println("");
        System.out.println("asy outside key manger start ===========>");
        
        // outside_pub and outside_pri are filled here with a 256-bit SGD_SM2 pair. They are then
        // passed back as inputs to the sign, verify, encrypt and decrypt calls below.
        byte[] outside_pri = new byte[68];
        int bit = 256;
        byte[] outside_pub = new byte[132];
        iRet = sja.SDF_GenerateKeyPair_ECC(SessionHandle,AlgrithmID.SGD_SM2,bit,outside_pub,outside_pri);
		Util.myPrint("01- SDF_GenerateKeyPair_ECC ",iRet);
		
		iRet = sja.SDF_ExternalSign_ECC(SessionHandle,AlgrithmID.SGD_SM2,outside_pri,data_32,data_32.length,signature);
        Util.myPrint("02- SDF_ExternalSign_ECC ",iRet);
        
        // Checks the step 02 signature with the public half of the same generated pair.
        iRet = sja.SDF_ExternalVerify_ECC(SessionHandle,AlgrithmID.SGD_SM2,outside_pub,data_32,data_32.length,signature);
        Util.myPrint("03- SDF_ExternalVerify_ECC outside_pub",iRet);
        
        iRet = sja.SDF_ExternalEncrypt_ECC(SessionHandle,AlgrithmID.SGD_SM2,outside_pub,data_32,data_32.length,cData);
		Util.myPrint("04- SDF_ExternalEncrypt_ECC outside_pub",iRet);
		
		// puiDataLength is a one-element output array for the plaintext length. plainData has room
		// for the 32 bytes encrypted at step 04, whose result sits in cData.
		int[] puiDataLength = new int[1];
        byte[] plainData = new byte[32];
        iRet = sja.SDF_ExternalDecrypt_ECC(SessionHandle,AlgrithmID.SGD_SM2,outside_pri,cData,plainData,puiDataLength);
        Util.myPrint("05- SDF_ExternalDecrypt_ECC outside_pri",iRet);
        
        System.out.println("asy outside key manger end ===========>");
        System.out.println("");
        System.out.println("sym key manger start ===========>");
        
        System.out.println("01- generate asy key password asdf1234, index == " + asyIndex_1 + ", " + asyIndex_2);
        System.out.println("01- generate sym key , index == " + symIndex_1);
        
        // Rights to both indexes are held from here until step 23, covering the session-key
        // generation, import, envelope exchange and agreement calls in between.
        iRet = sja.SDF_GetPrivateKeyAccessRight(SessionHandle,asyIndex_1,password,password.length);
        Util.myPrint("02- SDF_GetPrivateKeyAccessRight asyIndex == " + asyIndex_1,iRet);
        
          iRet = sja.SDF_GetPrivateKeyAccessRight(SessionHandle,asyIndex_2,password,password.length);
        Util.myPrint("02- SDF_GetPrivateKeyAccessRight asyIndex == " + asyIndex_2,iRet);
        
        // ecc_enData_1 keeps the step 03 output under asyIndex_1. Step 06 imports it again, step
        // 14 reads it, and the second step 03 rewrites it.
        byte[] ecc_enData_1 = new byte[8356];
        
        // Every IPK, EPK and agreement call in this section asks for a 128-bit session key.
        int SessionKeyBits = 128;
        
        iRet = sja.SDF_GenerateKeyWithIPK_ECC(SessionHandle, asyIndex_1, SessionKeyBits, ecc_enData_1, keyHandle);
        Util.myPrint("03- SDF_GenerateKeyWithIPK_ECC asyIndex == " + asyIndex_1,iRet);
        
        byte[] EncData = new byte[8192];
        int[] EncDataLength = new int[1];
        
        // ECB is also given iv_16. The 32-byte data_32 is two 16-byte blocks, and EncDataLength[0]
        // receives the ciphertext length that the decrypt call then uses.
        iRet = sja.SDF_Encrypt(SessionHandle, keyHandle, AlgrithmID.SGD_SM4_ECB, iv_16, data_32, data_32.length,EncData, EncDataLength);
        Util.myPrint("04- SDF_Encrypt SGD_SM4_ECB",iRet);
		
        byte[] pucPlainData = new byte[32];
        // Starts at 32, the capacity of pucPlainData. The same array goes to every later
        // SDF_Decrypt of 32-byte data.
        int[] puiPlainDataLength = new int[]{32};
        System.out.println("SDF_Encrypt EncDataLength[0] = " + EncDataLength[0]);
        iRet = sja.SDF_Decrypt(SessionHandle, keyHandle, AlgrithmID.SGD_SM4_ECB, iv_16, EncData, EncDataLength[0], pucPlainData, puiPlainDataLength);
        Util.myPrint("05- SDF_Decrypt SGD_SM4_ECB",iRet);
        
        // Arrays.equals compares the length and every byte, so a match needs all 32 bytes of
        // pucPlainData to equal data_32.
        if(Arrays.equals(data_32,pucPlainData)){
			System.out.println("==> SGD_SM4_ECB plain is equals deData");
		}else{
			System.out.println("==> SGD_SM4_ECB plain is not equals deData");
		}
        
        // Every key written into keyHandle is destroyed before the next one is created or imported
        // into the same array.
        iRet = sja.SDF_DestroyKey(SessionHandle,keyHandle);
		Util.myPrint("05- SDF_DestroyKey ",iRet);
        
		// import ecc_enData_1 again to decrypt
        iRet = sja.SDF_ImportKeyWithISK_ECC(SessionHandle,asyIndex_1,ecc_enData_1,keyHandle);
        Util.myPrint("06- SDF_ImportKeyWithISK_ECC",iRet);
        
        // Decrypts the step 04 ECB ciphertext with the key imported from ecc_enData_1, reusing
        // EncDataLength[0] from that encryption.
        iRet = sja.SDF_Decrypt(SessionHandle, keyHandle, AlgrithmID.SGD_SM4_ECB, iv_16, EncData, EncDataLength[0], pucPlainData, puiPlainDataLength);
        Util.myPrint("07- SDF_Decrypt SGD_SM4_ECB",iRet);
        
        iRet = sja.SDF_DestroyKey(SessionHandle,keyHandle);
		Util.myPrint("07- SDF_DestroyKey ",iRet);
        
        // export public key
        iRet = sja.SDF_ExportEncPublicKey_ECC(SessionHandle,asyIndex_2,pubEncKey);
        Util.myPrint("08- SDF_ExportEncPublicKey_ECC asyIndex == " + asyIndex_2,iRet);
        byte[] ecc_enData_2 = new byte[8356];
        iRet = sja.SDF_GenerateKeyWithEPK_ECC(SessionHandle,SessionKeyBits,AlgrithmID.SGD_SM2,pubEncKey,ecc_enData_2,keyHandle);
		Util.myPrint("09- SDF_GenerateKeyWithEPK_ECC",iRet);
		
		// This 16-byte string is the IV for CBC, CFB and OFB throughout. getBytes() builds a new
		// array on each call, so encrypt and decrypt start from the same IV bytes.
		iRet = sja.SDF_Encrypt(SessionHandle, keyHandle, AlgrithmID.SGD_SM4_CBC, "asdf1234asdf1234".getBytes(), data_32, data_32.length,EncData, EncDataLength);
        Util.myPrint("10- SDF_Encrypt SGD_SM4_CBC",iRet);
		
        iRet = sja.SDF_Decrypt(SessionHandle, keyHandle, AlgrithmID.SGD_SM4_CBC, "asdf1234asdf1234".getBytes(), EncData, EncDataLength[0], pucPlainData, puiPlainDataLength);
        Util.myPrint("11- SDF_Decrypt SGD_SM4_CBC",iRet);
        
        if(Arrays.equals(data_32,pucPlainData)){
			System.out.println("==> SGD_SM4_CBC plain is equals deData");
		}else{
			System.out.println("==> SGD_SM4_CBC plain is not equals deData");
		}
        
        // 8208 is 8192 + 16. All three buffers have that size, and the plaintext starts as all
        // zeros.
        byte[] data_8KPlus16Plain = new byte[8208];
   		byte[] data_8KPlus16Enc = new byte[8208];
   		int[] data_8KPlus16Enc_length = new int[1];
   		byte[] data_8KPlus16Dec = new byte[8208];
   		int[] data_8KPlus16Dec_length = new int[1];
   		
   		// The results go to separate arrays, so EncData and EncDataLength still hold the 32-byte
   		// CBC output of step 10 afterwards.
   		iRet = sja.SDF_Encrypt(SessionHandle, keyHandle, AlgrithmID.SGD_SM4_CBC, "asdf1234asdf1234".getBytes(), data_8KPlus16Plain, data_8KPlus16Plain.length,data_8KPlus16Enc, data_8KPlus16Enc_length);
        Util.myPrint("10- SDF_Encrypt 8KPlus16 SGD_SM4_CBC",iRet);
		
        iRet = sja.SDF_Decrypt(SessionHandle, keyHandle, AlgrithmID.SGD_SM4_CBC, "asdf1234asdf1234".getBytes(), data_8KPlus16Enc, data_8KPlus16Enc_length[0], data_8KPlus16Dec, data_8KPlus16Dec_length);
        Util.myPrint("11- SDF_Decrypt 8KPlus16 SGD_SM4_CBC",iRet);
        
        if(Arrays.equals(data_8KPlus16Plain,data_8KPlus16Dec)){
			System.out.println("==> SGD_SM4_CBC 8KPlus16 plain is equals deData");
		}else{
			System.out.println("==> SGD_SM4_CBC 8KPlus16 plain is not equals deData");
		}
        
        iRet = sja.SDF_DestroyKey(SessionHandle,keyHandle);
		Util.myPrint("11- SDF_DestroyKey ",iRet);
        
        
        
        // ecc_enData_2 came from step 09 under the asyIndex_2 encryption public key, so it is
        // imported with asyIndex_2. The decrypt that follows reads the step 10 CBC ciphertext
        // still held in EncData.
        iRet = sja.SDF_ImportKeyWithISK_ECC(SessionHandle,asyIndex_2,ecc_enData_2,keyHandle); 
        Util.myPrint("12- SDF_ImportKeyWithISK_ECC asyIndex == " + asyIndex_2,iRet);
        
        iRet = sja.SDF_Decrypt(SessionHandle, keyHandle, AlgrithmID.SGD_SM4_CBC, "asdf1234asdf1234".getBytes(), EncData, EncDataLength[0], pucPlainData, puiPlainDataLength);
        Util.myPrint("13- SDF_Decrypt SGD_SM4_CBC",iRet);
        if(Arrays.equals(data_32,pucPlainData)){
			System.out.println("==> SGD_SM4_CBC plain is equals deData");
		}else{
			System.out.println("==> SGD_SM4_CBC plain is not equals deData");
		}

		iRet = sja.SDF_DestroyKey(SessionHandle,keyHandle);
		Util.myPrint("13- SDF_DestroyKey ",iRet);
		
        byte[] ecc_enData_out = new byte[8356];
        // Reads the asyIndex_1 output in ecc_enData_1 and the asyIndex_2 public key now in
        // pubEncKey, and writes into the separate ecc_enData_out array.
        iRet = sja.SDF_ExchangeDigitEnvelopeBaseOnECC(SessionHandle,asyIndex_1,AlgrithmID.SGD_SM2,pubEncKey,ecc_enData_1,ecc_enData_out);
        Util.myPrint("14- SDF_ExchangeDigitEnvelopeBaseOnECC asyIndex == " + asyIndex_1,iRet);
        
        // Overwrites ecc_enData_1 with the output of a fresh key generation. The new key is
        // destroyed at once.
        iRet = sja.SDF_GenerateKeyWithIPK_ECC(SessionHandle, asyIndex_1, SessionKeyBits, ecc_enData_1, keyHandle);
        Util.myPrint("03- SDF_GenerateKeyWithIPK_ECC asyIndex == " + asyIndex_1,iRet);
        iRet = sja.SDF_DestroyKey(SessionHandle,keyHandle);
		Util.myPrint("03- SDF_DestroyKey ",iRet);
        
        iRet = sja.SDF_ImportKeyWithISK_ECC(SessionHandle,asyIndex_2,ecc_enData_2,keyHandle);
        Util.myPrint("15- SDF_ImportKeyWithISK_ECC ",iRet);
        
        iRet = sja.SDF_Encrypt(SessionHandle, keyHandle, AlgrithmID.SGD_SM4_CFB, "asdf1234asdf1234".getBytes(), data_32, data_32.length,EncData, EncDataLength);
        Util.myPrint("16- SDF_Encrypt SGD_SM4_CFB",iRet);
		
        iRet = sja.SDF_Decrypt(SessionHandle, keyHandle, AlgrithmID.SGD_SM4_CFB, "asdf1234asdf1234".getBytes(), EncData, EncDataLength[0], pucPlainData, puiPlainDataLength);
        Util.myPrint("17- SDF_Decrypt SGD_SM4_CFB",iRet);
        
        if(Arrays.equals(data_32,pucPlainData)){
			System.out.println("==> SGD_SM4_CFB plain is equals deData");
		}else{
			System.out.println("==> SGD_SM4_CFB plain is not equals deData");
		}
        iRet = sja.SDF_DestroyKey(SessionHandle,keyHandle);
		Util.myPrint("17- SDF_DestroyKey ",iRet);
		
        // The IDs are plain strings passed with their byte lengths, 7 for "sponsor" and 8 for
        // "response". The 132-byte key buffers start zeroed.
        byte[] pucSponsorID =  "sponsor".getBytes(); 
        int uiSponsorIDLength =  pucSponsorID.length;
        byte[] pucSponsorPubkey = new byte[132];
        byte[] pucSponsorTmpPubkey = new byte[132];
        
        byte[] pucResponseID =  "response".getBytes(); 
        int uiResponseIDLength =  pucResponseID.length;
        byte[] pucResponsePublicKey = new byte[132];
        byte[] pucResponseTmpPublicKey = new byte[132];
        
        byte[] phAgreementHandle = new byte[8];
        
        // The sponsor side, under asyIndex_1, is given pucSponsorPubkey, pucSponsorTmpPubkey and
        // phAgreementHandle. The next two calls read all three back, so this call must come first.
        iRet = sja.SDF_GenerateAgreementDataWithECC(SessionHandle, asyIndex_1,  SessionKeyBits,  pucSponsorID, uiSponsorIDLength,  pucSponsorPubkey,  pucSponsorTmpPubkey,  phAgreementHandle);
        Util.myPrint("18- SDF_GenerateAgreementDataWithECC asyIndex == " + asyIndex_1,iRet);
        
        
        // The response side, under asyIndex_2, takes both IDs and the sponsor key arrays. It is
        // given the response key buffers and keyHandle, which step 20 then reads.
        iRet = sja.SDF_GenerateAgreementDataAndKeyWithECC(SessionHandle, asyIndex_2, SessionKeyBits,
        		 pucResponseID, uiResponseIDLength, 
        		 pucSponsorID, uiSponsorIDLength, 
        		 pucSponsorPubkey, pucSponsorTmpPubkey, 
        		 pucResponsePublicKey, pucResponseTmpPublicKey,keyHandle);
        Util.myPrint("19- SDF_GenerateAgreementDataAndKeyWithECC asyIndex == " + asyIndex_2,iRet);
        
        iRet = sja.SDF_DestroyKey(SessionHandle,keyHandle);
		Util.myPrint("19- SDF_DestroyKey ",iRet);
        
        
        // Finishes the sponsor side using phAgreementHandle from step 18 and the response keys
        // from step 19. The key placed in keyHandle then serves the OFB round trip.
        iRet = sja.SDF_GenerateKeyWithECC(SessionHandle, pucResponseID, uiResponseIDLength, pucResponsePublicKey,pucResponseTmpPublicKey, phAgreementHandle, keyHandle);
        Util.myPrint("20- SDF_GenerateKeyWithECC",iRet);
        
        iRet = sja.SDF_Encrypt(SessionHandle, keyHandle, AlgrithmID.SGD_SM4_OFB, "asdf1234asdf1234".getBytes(), data_32, data_32.length,EncData, EncDataLength);
        Util.myPrint("21- SDF_Encrypt SGD_SM4_OFB",iRet);
		
        iRet = sja.SDF_Decrypt(SessionHandle, keyHandle, AlgrithmID.SGD_SM4_OFB, "asdf1234asdf1234".getBytes(), EncData, EncDataLength[0], pucPlainData, puiPlainDataLength);
        Util.myPrint("22- SDF_Decrypt SGD_SM4_OFB",iRet);
        
        if(Arrays.equals(data_32,pucPlainData)){
			System.out.println("==> SGD_SM4_OFB plain is equals deData");
		}else{
			System.out.println("==> SGD_SM4_OFB plain is not equals deData");
		}

		iRet = sja.SDF_DestroyKey(SessionHandle,keyHandle);
		Util.myPrint("22- SDF_DestroyKey ",iRet);
        
		
        iRet = sja.SDF_ReleasePrivateKeyAccessRight(SessionHandle,asyIndex_1);
        Util.myPrint("23- SDF_ReleasePrivateKeyAccessRight asyIndex == " + asyIndex_1,iRet);
        iRet = sja.SDF_ReleasePrivateKeyAccessRight(SessionHandle,asyIndex_2);
        Util.myPrint("23- SDF_ReleasePrivateKeyAccessRight asyIndex == " + asyIndex_2,iRet);
        
        // pucKey receives the key produced under symIndex_1, and key_len starts at 16, its
        // capacity. Step 27 imports those bytes under the same KEK index, and step 28 decrypts the
        // step 25 ciphertext with the result.
        byte[] pucKey = new byte[16];
        int[] key_len = new int[]{16};
        iRet = sja.SDF_GenerateKeyWithKEK(SessionHandle, 128,AlgrithmID.SGD_SM4, symIndex_1, pucKey, key_len,keyHandle);
        Util.myPrint("24- SDF_GenerateKeyWithKEK kekIndex == " + symIndex_1,iRet);
        
        iRet = sja.SDF_Encrypt(SessionHandle, keyHandle, AlgrithmID.SGD_SM4_ECB, iv_16, data_32, data_32.length,EncData, EncDataLength);
        Util.myPrint("25- SDF_Encrypt SGD_SM4_ECB",iRet);
		
        iRet = sja.SDF_Decrypt(SessionHandle, keyHandle, AlgrithmID.SGD_SM4_ECB, iv_16, EncData, EncDataLength[0], pucPlainData, puiPlainDataLength);
        Util.myPrint("26- SDF_Decrypt SGD_SM4_ECB",iRet);
        
        if(Arrays.equals(data_32,pucPlainData)){
			System.out.println("==> SGD_SM4_ECB plain is equals deData");
		}else{
			System.out.println("==> SGD_SM4_ECB plain is not equals deData");
		}
        
        iRet = sja.SDF_DestroyKey(SessionHandle,keyHandle);
		Util.myPrint("26- SDF_DestroyKey ",iRet);
		
        iRet = sja.SDF_ImportKeyWithKEK(SessionHandle, AlgrithmID.SGD_SM4, symIndex_1, pucKey, pucKey.length, keyHandle);
		Util.myPrint("27- SDF_ImportKeyWithKEK symIndex == " + symIndex_1,iRet);
		
        iRet = sja.SDF_Decrypt(SessionHandle, keyHandle, AlgrithmID.SGD_SM4_ECB, iv_16, EncData, EncDataLength[0], pucPlainData, puiPlainDataLength);
        Util.myPrint("28- SDF_Decrypt SGD_SM4_ECB",iRet);
        
        if(Arrays.equals(data_32,pucPlainData)){
			System.out.println("==> SGD_SM4_ECB plain is equals deData");
		}else{
			System.out.println("==> SGD_SM4_ECB plain is not equals deData");
		}
        iRet = sja.SDF_DestroyKey(SessionHandle,keyHandle);
		Util.myPrint("28- SDF_DestroyKey ",iRet);
		
		// Sixteen ASCII bytes imported as a key. The length 16 passed here matches the array, and
		// the same text is also the IV.
		byte[] PlainPucKey = "asdf1234asdf1234".getBytes();
        iRet = sja.SDF_ImportKey(SessionHandle, PlainPucKey, 16, keyHandle);
        Util.myPrint("29- SDF_ImportKey asdf1234asdf1234 len == 16",iRet);
        
        iRet = sja.SDF_Encrypt(SessionHandle, keyHandle, AlgrithmID.SGD_SM4_CBC, "asdf1234asdf1234".getBytes(), data_32, data_32.length,EncData, EncDataLength);
        Util.myPrint("30- SDF_Encrypt SGD_SM4_CBC",iRet);
		
        iRet = sja.SDF_Decrypt(SessionHandle, keyHandle, AlgrithmID.SGD_SM4_CBC, "asdf1234asdf1234".getBytes(), EncData, EncDataLength[0], pucPlainData, puiPlainDataLength);
        Util.myPrint("31- SDF_Decrypt SGD_SM4_CBC",iRet);
        
        if(Arrays.equals(data_32,pucPlainData)){
			System.out.println("==> SGD_SM4_CBC plain is equals deData");
		}else{
			System.out.println("==> SGD_SM4_CBC plain is not equals deData");
		}

		iRet = sja.SDF_DestroyKey(SessionHandle,keyHandle);
		Util.myPrint("32- SDF_DestroyKey",iRet);
		Util.myPrint("32- SDF_DestroyKey",iRet);
        
        System.out.println("sym key manger end ===========>");
        System.out.println("");
        System.out.println("Algorithm start ===========>");
        
        // The first hash passes no public key or ID, with length 0. pucHash has room for 32 bytes,
        // and puiHashLength[0] receives the length.
        iRet = sja.SDF_HashInit(SessionHandle, AlgrithmID.SGD_SM3,null,null,0);
        Util.myPrint("01- SDF_HashInit",iRet);
        iRet = sja.SDF_HashUpdate(SessionHandle, data_32, data_32.length);
        Util.myPrint("02- SDF_HashUpdate",iRet);
        byte[] pucHash = new byte[32];
        int[] puiHashLength = new int[1];
        iRet = sja.SDF_HashFinal(SessionHandle,pucHash,puiHashLength);
        Util.myPrint("03- SDF_HashFinal",iRet);
        
        byte[] pucPrivateKey = new byte[68];
        byte[] pucPublicKey = new byte[132];
        int uiKeyBits = 256;
        iRet = sja.SDF_GenerateKeyPair_ECC(SessionHandle, AlgrithmID.SGD_SM2,  uiKeyBits, pucPublicKey, pucPrivateKey);
        Util.myPrint("04- SDF_GenerateKeyPair_ECC",iRet);
        
        byte[] pucID = "1234567812345678".getBytes();
        // The second hash includes the new public key and the ID "1234567812345678", whose byte
        // length equals the 16 passed here.
        iRet = sja.SDF_HashInit(SessionHandle, AlgrithmID.SGD_SM3,pucPublicKey,pucID,16);
        Util.myPrint("05- SDF_HashInit",iRet);
        
        iRet = sja.SDF_HashUpdate(SessionHandle, data_32, data_32.length);
        Util.myPrint("06- SDF_HashUpdate",iRet);
        
        // Imports the same text again, because the previous key was destroyed at step 32.
        PlainPucKey = "asdf1234asdf1234".getBytes();
        iRet = sja.SDF_ImportKey(SessionHandle, PlainPucKey, 16, keyHandle);
        Util.myPrint("02- SDF_ImportKey asdf1234asdf1234 len == 16",iRet);
        
        iRet = sja.SDF_Encrypt(SessionHandle, keyHandle, AlgrithmID.SGD_SM4_CFB, "asdf1234asdf1234".getBytes(), data_32, data_32.length,EncData, EncDataLength);
        Util.myPrint("03- SDF_Encrypt SGD_SM4_CFB",iRet);
		
        iRet = sja.SDF_Decrypt(SessionHandle, keyHandle, AlgrithmID.SGD_SM4_CFB, "asdf1234asdf1234".getBytes(), EncData, EncDataLength[0], pucPlainData, puiPlainDataLength);
        Util.myPrint("04- SDF_Decrypt SGD_SM4_CFB",iRet);
        
        if(Arrays.equals(data_32,pucPlainData)){
			System.out.println("==> SGD_SM4_CFB plain is equals deData");
		}else{
			System.out.println("==> SGD_SM4_CFB plain is not equals deData");
		}
        
        // One key handle serves CFB, OFB and the MAC below, and a single destroy follows them.
        iRet = sja.SDF_Encrypt(SessionHandle, keyHandle, AlgrithmID.SGD_SM4_OFB, "asdf1234asdf1234".getBytes(), data_32, data_32.length,EncData, EncDataLength);
        Util.myPrint("03- SDF_Encrypt SGD_SM4_OFB",iRet);
		
        iRet = sja.SDF_Decrypt(SessionHandle, keyHandle, AlgrithmID.SGD_SM4_OFB, "asdf1234asdf1234".getBytes(), EncData, EncDataLength[0], pucPlainData, puiPlainDataLength);
        Util.myPrint("04- SDF_Decrypt SGD_SM4_OFB",iRet);
        
        if(Arrays.equals(data_32,pucPlainData)){
			System.out.println("==> SGD_SM4_OFB plain is equals deData");
		}else{
			System.out.println("==> SGD_SM4_OFB plain is not equals deData");
		}
        
        byte[] pucMAC = new byte[32];
        int[] puiMACLength = new int[1];
        // The MAC runs SGD_SM4_CBC with iv_16, the random IV generated at the start, over the 32
        // bytes of data_32.
        iRet = sja.SDF_CalculateMAC(SessionHandle, keyHandle, AlgrithmID.SGD_SM4_CBC,iv_16, data_32, data_32.length,pucMAC, puiMACLength);
        Util.myPrint("02- SDF_CalculateMAC",iRet);
        
        iRet = sja.SDF_DestroyKey(SessionHandle,keyHandle);
		Util.myPrint("   SDF_DestroyKey",iRet);
		
		
        
        System.out.println("Algorithm end ===========>");
        System.out.println("");
        System.out.println("Device Manage start ===========>");
        
        byte[] deviceInfo = new byte[1024];
        iRet = sja.SDF_GetDeviceInfo(SessionHandle, deviceInfo);
        Util.myPrint("01- SDF_GetDeviceInfo",iRet);
        // All 1024 bytes are decoded with the platform default charset, so any unused zero bytes
        // also reach the output.
        System.out.println("DeviceInfo " + new String(deviceInfo));
        
        System.out.println("Device Manage end ===========>");
        System.out.println("");
        System.out.println("File Manage start ===========>");
        
        // The file name "test" goes with its byte length 4 on every file call, and 1024 matches
        // the buffers written and read.
        iRet = sja.SDF_CreateFile(SessionHandle, "test".getBytes(), 4, 1024);
        Util.myPrint("01- SDF_CreateFile",iRet);
        
        int[] puiFileLength = new int[]{1};
        byte[] pucBuffer = new byte[1024];
        
        byte[] writeContent = new byte[1024];
    	for(int i = 0; i < 1024; i++){
    		// Math.random()*10 is below 10, so each byte is 0 to 9. For example, 0.73 gives 7.3,
    		// which the cast truncates to 7.
    		writeContent[i] = (byte) (Math.random()*10);
    	}
    	iRet = sja.SDF_WriteFile(SessionHandle, "test".getBytes(), 4, 0, writeContent.length, writeContent);
        Util.myPrint("04- SDF_WriteFile",iRet);
        
        System.out.println("    WriteFile content is " + Util.Bytes2HexString(writeContent,writeContent.length));
        
        // readLength starts at 1024, the buffer size. readLength[0] then sets how many bytes are
        // printed, so the two hex lines can be compared.
        int[] readLength =  new int[]{1024};
        iRet = sja.SDF_ReadFile(SessionHandle, "test".getBytes(), 4, 0, readLength, pucBuffer);
        Util.myPrint("05- SDF_ReadFile",iRet);
        
        
        System.out.println("    ReadFile  content is " + Util.Bytes2HexString(pucBuffer,readLength[0]));
        
        iRet = sja.SDF_DeleteFile(SessionHandle, "test".getBytes(), 4);
        Util.myPrint("06- SDF_DeleteFile",iRet);
        
        System.out.println("File Manage end ===========>");
        
        // The session closes before the device, the reverse of the opening order.
        iRet = sja.SDF_CloseSession(SessionHandle);
        Util.myPrint("    SDF_CloseSession",iRet);
        iRet = sja.SDF_CloseDevice(DeviceHandle);	
        Util.myPrint("    SDF_CloseDevice",iRet);
		System.out.println("Test Group Test end ===========>");
    	
	}
}
