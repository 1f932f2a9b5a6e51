/*
 * Loads one native library, picked by the JVM's pointer width, when the class is first used, and
 * then exposes SDF_ methods that hand their arguments to native code. Nearly every wrapper
 * forwards its arguments unchanged and returns the native status code. Two wrappers do more:
 * SDF_OpenDevice_ex and SDF_OpenDeviceWithPath copy a byte string into a buffer one byte longer,
 * and SDF_OpenDeviceWithPath first checks the path on disk. The class has no fields, so device,
 * session, key and hash state all live outside Java and are linked only by the handle arrays the
 * caller passes back in.
 */
package com.melnorix.jni;

import java.io.File;

/**
 * Thin JNI layer: each SDF_ method forwards to a native nSDF_ method. JNI binds natives by
 * package, class and method name, so renaming com.melnorix.jni, SdfJniApi or any nSDF_ method breaks
 * the link to the library. Handles travel as byte arrays that the native side fills or reads.
 * Lengths come back in the first slot of an int[] because Java passes int by value.
 */
public class SdfJniApi{
static{
	// If this property is absent, getProperty returns null and the equals call below throws
	// NullPointerException, which fails class initialisation before any wrapper can run.
	String dataModel = System.getProperty("sun.arch.data.model");
	
	// Only the exact strings "64" and "32" load a library. Any other value skips both branches, so
	// nothing is loaded and the first native call throws UnsatisfiedLinkError.
	if(dataModel.equals("64"))
	{
	    try{
           // loadLibrary maps the bare name to a platform file name, for example libsdfapi_x64.so
           // on Linux or sdfapi_x64.dll on Windows, and searches java.library.path for it.
           System.loadLibrary("sdfapi_x64");
           
        }catch(Exception | UnsatisfiedLinkError e){
	       // A load failure raised here is only printed, and class initialisation still completes.
	       e.printStackTrace();
        }	
	}else if(dataModel.equals("32"))
	{
		try{
           // The 32-bit build of the library has a separate name, so a 32-bit JVM never tries to
           // load the 64-bit file.
           System.loadLibrary("sdfapi_x86");
           
        }catch(Exception | UnsatisfiedLinkError e){
	       // As in the 64-bit branch, the error is only printed. A missing library therefore shows
	       // up later, as an UnsatisfiedLinkError on the first native call, and not here.
	       e.printStackTrace();
        }	
	}
}

/**
* 打开设备
* 
* */
public int SDF_OpenDevice(byte[] phDeviceHandle){						
	// The handle array goes to native code as is, so its length is whatever the caller allocated.
	// Later calls need the array this call fills.
	return nSDF_OpenDevice(phDeviceHandle);	
}				
public native int nSDF_OpenDevice(byte[] phDeviceHandle);	

/**
* 打开扩展设备
* 
* */
public int SDF_OpenDevice_ex(byte[] phDeviceHandle,byte[] ip,int port){	
	byte[] ipinner = new byte[ip.length + 1];
	System.arraycopy(ip, 0, ipinner, 0, ip.length);
	// Only ip is copied. The handle array and port go to native code unchanged.
	return nSDF_OpenDevice_ex(phDeviceHandle,ipinner,port);	
}				
public native int nSDF_OpenDevice_ex(byte[] phDeviceHandle,byte[] ip,int port);	

/**
* 打开设备 带路径
* 
* */
public int SDF_OpenDeviceWithPath(byte[] pcCfgPath, byte[] phDeviceHandle){						
	// The padded buffer is allocated before the existence check, so a null pcCfgPath throws
	// NullPointerException here, even on the path that returns early.
	byte[] pcCfgPathTmp = new byte[pcCfgPath.length+1];	
	// The bytes are decoded with the platform default charset. A relative path is resolved against
	// the JVM's working directory, not against the library's location.
	File file=new File(new String(pcCfgPath));
	// File.exists is also true for a directory, so a directory path passes this check too.
	if(file.exists())
	{
		// As in SDF_OpenDevice_ex, the copy leaves one zero byte after the caller's path bytes.
		System.arraycopy(pcCfgPath, 0, pcCfgPathTmp, 0, pcCfgPath.length);	
		return nSDF_OpenDeviceWithPath(pcCfgPathTmp, phDeviceHandle);
	}
	else
	{
		// This status is returned from Java without calling native code, and phDeviceHandle is
		// left untouched.
		return 0x0100001D;	
	}
}	
/**
 * Unlike the other natives, this one is private, so it can only be reached through
 * SDF_OpenDeviceWithPath. Every call to it therefore comes after the existence check, with the
 * zero-terminated copy.
 */
private native int nSDF_OpenDeviceWithPath(byte[] pcCfgPath, byte[] phDeviceHandle);	

/**
* 发生会话密钥
* 
* */
public int SDF_GenerateKey(byte[] hSessionHandle, int uiKeyBits, int uiAlgID, byte[] phKeyHandle)
{
	// The order here is key bits, then algorithm ID. SDF_GenerateKeyPair_ECC takes the same two
	// ints in the opposite order, so the two calls are easy to mix up.
	return nSDF_GenerateKey(hSessionHandle, uiKeyBits, uiAlgID, phKeyHandle);
}
public native int nSDF_GenerateKey(byte[] hSessionHandle, int uiKeyBits,int uiAlgID, byte[] phKeyHandle);


/**
* ECC外部公钥加密
* 
* */
int SDF_ExternalPublicKeyEncrypt_ECC(byte[] hSessionHandle, byte[] hKeyHandle, int uiAlgID, byte[] pucPublicKey, byte[] pucKey)
{
	// This wrapper has no access modifier, so it is visible only inside com.melnorix.jni. Code
	// outside the package can reach this operation only through the public native.
	return nSDF_ExternalPublicKeyEncrypt_ECC(hSessionHandle, hKeyHandle, uiAlgID, pucPublicKey, pucKey);
}
public native int nSDF_ExternalPublicKeyEncrypt_ECC(byte[] hSessionHandle, byte[] hKeyHandle, int uiAlgID, byte[] pucPublicKey, byte[] pucKey);


/**
* KEK加密内部密钥
* 
* */
int SDF_InternalKeyEncrypt_KEK(byte[] hSessionHandle, byte[] hKeyHandle,int uiAlgID, byte[] pucIV, int uiKEKIndex,byte[] pucEncKey, int[] puiEncKeyLength)
{
	// This wrapper is package-private, as is the next one. Callers outside the package must call
	// the public natives directly.
	return nSDF_InternalKeyEncrypt_KEK(hSessionHandle, hKeyHandle,uiAlgID, pucIV, uiKEKIndex,pucEncKey,puiEncKeyLength);
}
public native int nSDF_InternalKeyEncrypt_KEK(byte[] hSessionHandle, byte[] hKeyHandle,int uiAlgID, byte[] pucIV, int uiKEKIndex,byte[] pucEncKey, int[] puiEncKeyLength);

/**
* ECC用内部私钥解密
* 
* */
int  SDF_InternalDecrypt_ECC(byte[] hSessionHandle,int uiISKIndex, int uiAlgID, byte[] pucEncData,byte[] pucData, int[] puiDataLength)
{
	// puiDataLength is the one-slot output for the decrypted length, and pucData must be large
	// enough before the call.
	return nSDF_InternalDecrypt_ECC(hSessionHandle,uiISKIndex,uiAlgID,pucEncData,pucData,puiDataLength);
}
public native int  nSDF_InternalDecrypt_ECC(byte[] hSessionHandle,int uiISKIndex, int uiAlgID, byte[] pucEncData,byte[] pucData, int[] puiDataLength);


/**
 * This wrapper is package-private and has no doc comment. It sends only the session handle and
 * returns only the status code.
 */
int SDF_LoopBack(byte[] hSessionHandle){
	return nSDF_LoopBack(hSessionHandle);
}
public native int nSDF_LoopBack(byte[] hSessionHandle);

/**
* 关闭设备
* 
* */
public int SDF_CloseDevice(byte[] hDeviceHandle)
{
	// Nothing here tracks the sessions opened on this device, so closing the device does not close
	// those sessions first.
	return nSDF_CloseDevice(hDeviceHandle);
}
public native int nSDF_CloseDevice(byte[] hDeviceHandle);

/**
* 打开会话窗口
* 
* */
public int SDF_OpenSession(byte[] hDeviceHandle, byte[] phSessionHandle)
{
	// The device handle is read and phSessionHandle is filled. Nearly every later wrapper takes
	// that filled array as hSessionHandle.
	return nSDF_OpenSession(hDeviceHandle, phSessionHandle);
}
public native int nSDF_OpenSession(byte[] hDeviceHandle, byte[] phSessionHandle);

/**
* 关闭会话窗口
* 
* */
public int SDF_CloseSession(byte[] hSessionHandle)
{
	// After this call, the session array's contents are passed nowhere by this class. Reusing the
	// array in later calls is up to the caller.
	return nSDF_CloseSession(hSessionHandle);
}
public native int nSDF_CloseSession(byte[] hSessionHandle);


/**
* get Decive Infomation
* 
* */
public int SDF_GetDeviceInfo(byte[] hSessionHandle, byte[] deviceInfo)
{	
	// deviceInfo is filled as raw bytes, and this class does not parse it.
	return nSDF_GetDeviceInfo(hSessionHandle, deviceInfo);			
}
public native int nSDF_GetDeviceInfo(byte[] hSessionHandle, byte[] deviceInfo);

/**
* generate random  with define length
* 
* */
public int SDF_GenerateRandom(byte[] hSessionHandle, int uiLength, byte[] pucRandom)
{	
	// uiLength is forwarded separately from pucRandom.length and the two are never compared, so
	// pucRandom must be at least uiLength bytes. For example, 32 random bytes need an array of 32
	// or more.
	return nSDF_GenerateRandom(hSessionHandle, uiLength, pucRandom);			
}
public native int nSDF_GenerateRandom(byte[] hSessionHandle, int uiLength, byte[] pucRandom);

/**
* check password
* 
* */
public int SDF_GetPrivateKeyAccessRight(byte[] hSessionHandle, int uiKeyIndex, byte[] pucPassword, int uiPwdLength)
{	
	// uiPwdLength is forwarded on its own. Unlike the IP address and config path, the password
	// gets no added zero byte.
	return nSDF_GetPrivateKeyAccessRight(hSessionHandle, uiKeyIndex, pucPassword, uiPwdLength);			
}
public native int nSDF_GetPrivateKeyAccessRight(byte[] hSessionHandle, int uiKeyIndex, byte[] pucPassword, int uiPwdLength);

/**
* release password auth
* 
* */
public int SDF_ReleasePrivateKeyAccessRight(byte[] hSessionHandle, int uiKeyIndex)
{	
	// This takes the same key index that was passed to SDF_GetPrivateKeyAccessRight.
	return nSDF_ReleasePrivateKeyAccessRight(hSessionHandle, uiKeyIndex);			
}
public native int nSDF_ReleasePrivateKeyAccessRight(byte[] hSessionHandle, int uiKeyIndex);


/**
* export sign public key
* 
* */
public int SDF_ExportSignPublicKey_ECC(byte[] hSessionHandle, int uiKeyIndex, byte[] pucPublicKey)
{	
	// pucPublicKey is an output buffer, and its required size is set on the native side.
	return nSDF_ExportSignPublicKey_ECC(hSessionHandle, uiKeyIndex, pucPublicKey);			
}
public native int nSDF_ExportSignPublicKey_ECC(byte[] hSessionHandle, int uiKeyIndex, byte[] pucPublicKey);

/**
* export encrypt public key
* 
* */
public int SDF_ExportEncPublicKey_ECC(byte[] hSessionHandle, int uiKeyIndex, byte[] pucPublicKey)
{	
	// This has the same shape as the sign-key export and differs only in which native is called.
	return nSDF_ExportEncPublicKey_ECC(hSessionHandle, uiKeyIndex, pucPublicKey);			
}
public native int nSDF_ExportEncPublicKey_ECC(byte[] hSessionHandle, int uiKeyIndex, byte[] pucPublicKey);

/**
* generate ecc key pair
* 
* */
public int SDF_GenerateKeyPair_ECC(byte[] hSessionHandle, int uiAlgID, int uiKeyBits,byte[] pucPublicKey, byte[] pucPrivateKey)
{	
	// Both key buffers are outputs, filled by native code. Note the argument order: algorithm ID,
	// then key bits.
	return nSDF_GenerateKeyPair_ECC(hSessionHandle, uiAlgID, uiKeyBits, pucPublicKey, pucPrivateKey);			
}
public native int nSDF_GenerateKeyPair_ECC(byte[] hSessionHandle, int uiAlgID, int uiKeyBits,byte[] pucPublicKey, byte[] pucPrivateKey);


/**
* generate internal ecc key
* 
* */
public int SDF_GenerateKeyWithIPK_ECC(byte[] hSessionHandle, int uiIPKIndex, int uiKeyBits,byte[] pucKey, byte[] keyHandle)
{	
	// Two outputs come back: pucKey holds key bytes, and keyHandle holds a handle to use in later
	// calls.
	return nSDF_GenerateKeyWithIPK_ECC(hSessionHandle, uiIPKIndex, uiKeyBits,pucKey, keyHandle);			
}
public native int nSDF_GenerateKeyWithIPK_ECC(byte[] hSessionHandle, int uiIPKIndex, int uiKeyBits,byte[] pucKey, byte[] keyHandle);

/**
* generate external ecc key
* 
* */
public int SDF_GenerateKeyWithEPK_ECC(byte[] hSessionHandle, int uiKeyBits, int uiAlgID,byte[] pucPublicKey, byte[] pucKey, byte[] phKeyHandle)
{	
	// The key bits come before the algorithm ID here, unlike SDF_GenerateKeyPair_ECC.
	return nSDF_GenerateKeyWithEPK_ECC(hSessionHandle, uiKeyBits, uiAlgID,pucPublicKey, pucKey, phKeyHandle);			
}
public native int nSDF_GenerateKeyWithEPK_ECC(byte[] hSessionHandle, int uiKeyBits, int uiAlgID,byte[] pucPublicKey, byte[] pucKey, byte[] phKeyHandle);

/**
* import ecc key
* 
* */
public int SDF_ImportKeyWithISK_ECC(byte[] hSessionHandle, int uiISKIndex,byte[] EcccipherPucKey, byte[] phKeyHandle)
{	
	// phKeyHandle is filled here and can be passed later to SDF_Encrypt, SDF_Decrypt or
	// SDF_DestroyKey.
	return nSDF_ImportKeyWithISK_ECC(hSessionHandle, uiISKIndex, EcccipherPucKey, phKeyHandle);			
}
public native int nSDF_ImportKeyWithISK_ECC(byte[] hSessionHandle, int uiISKIndex,byte[] EcccipherPucKey, byte[] phKeyHandle);

/**
* generate agreementdata with ecc
* 
* */
public int SDF_GenerateAgreementDataWithECC(byte[] hSessionHandle,int uiISKIndex, int uiKeyBits, byte[] pucSponsorID, int uiSponsorIDLength,byte[] pucSponsorPubKey,byte[] pucSponsorTmpPubkey,byte[] phAgreementHandle)
{	
	// The ID's length is passed as its own int next to pucSponsorID, and the two are not checked
	// against each other.
	return nSDF_GenerateAgreementDataWithECC(hSessionHandle,uiISKIndex, uiKeyBits, pucSponsorID,uiSponsorIDLength,pucSponsorPubKey,pucSponsorTmpPubkey,phAgreementHandle);			
}
public native int nSDF_GenerateAgreementDataWithECC(byte[] hSessionHandle,int uiISKIndex, int uiKeyBits, byte[] pucSponsorID, int uiSponsorIDLength,byte[] pucSponsorPubKey,byte[] pucSponsorTmpPubkey,byte[] phAgreementHandle);

/**
* generate key with ecc
* 
* */
public int SDF_GenerateKeyWithECC(byte[] hSessionHandle, byte[] pucResponseID, int uiResponseIDLength,byte[] pucResponsePublicKey,byte[] pucResponseTmpPublicKey, byte[] hAgreementHandle,byte[] phKeyHandle)
{	
	// Each ID length goes with its ID array, and the wrapper checks neither.
	return nSDF_GenerateKeyWithECC(hSessionHandle, pucResponseID, uiResponseIDLength, pucResponsePublicKey, pucResponseTmpPublicKey, hAgreementHandle, phKeyHandle);			
}
public native int nSDF_GenerateKeyWithECC(byte[] hSessionHandle, byte[] pucResponseID, int uiResponseIDLength,byte[] pucResponsePublicKey,byte[] pucResponseTmpPublicKey, byte[] hAgreementHandle,byte[] phKeyHandle);


/**
* generate agreementdata and key with ecc
* 
* */
public int SDF_GenerateAgreementDataAndKeyWithECC(byte[] hSessionHandle,int uiISKIndex, int uiKeyBits, byte[] pucResponseID,int uiResponseIDLength,byte[] pucSponsorID, int uiSponsorIDLength,byte[] pucSponsorPublicKey,byte[] pucSponsorTmpPublicKey,byte[] pucResponsePubKey,byte[] pucResponseTmpPubKey,byte[] phKeyHandle)
{	
	// Both ID lengths are passed as separate ints, and neither is checked against its array.
	return nSDF_GenerateAgreementDataAndKeyWithECC(hSessionHandle,uiISKIndex, uiKeyBits, pucResponseID,uiResponseIDLength,pucSponsorID, uiSponsorIDLength, pucSponsorPublicKey, pucSponsorTmpPublicKey, pucResponsePubKey, pucResponseTmpPubKey, phKeyHandle);			
}
public native int nSDF_GenerateAgreementDataAndKeyWithECC(byte[] hSessionHandle,int uiISKIndex, int uiKeyBits, byte[] pucResponseID,int uiResponseIDLength,byte[] pucSponsorID, int uiSponsorIDLength,byte[] pucSponsorPublicKey,byte[] pucSponsorTmpPublicKey,byte[] pucResponsePubKey,byte[] pucResponseTmpPubKey,byte[] phKeyHandle);


/**
* protect key with ecc
* 
* */
public int SDF_ExchangeDigitEnvelopeBaseOnECC(byte[] hSessionHandle,int uiKeyIndex, int uiAlgID, byte[] pub,byte[] pucEncDataIn,byte[] pucEncDataOut)
{	
	// pucEncDataOut must be allocated by the caller before this call.
	return nSDF_ExchangeDigitEnvelopeBaseOnECC(hSessionHandle,uiKeyIndex, uiAlgID, pub,pucEncDataIn,pucEncDataOut);			
}
public native int nSDF_ExchangeDigitEnvelopeBaseOnECC(byte[] hSessionHandle,int uiKeyIndex, int uiAlgID, byte[] pub,byte[] pucEncDataIn,byte[] pucEncDataOut);


/**
* generate gey with kek
* 
* */
public int SDF_GenerateKeyWithKEK(byte[] hSessionHandle, int keybits, int algid, int kekindex, byte[] pucKey,int[] key_len,byte[] phKeyHandle)
{	
	// key_len is a one-slot output next to the pucKey output. phKeyHandle receives the handle.
	return nSDF_GenerateKeyWithKEK(hSessionHandle, keybits, algid, kekindex, pucKey,key_len,phKeyHandle);			
}
public native int nSDF_GenerateKeyWithKEK(byte[] hSessionHandle, int keybits, int algid, int kekindex, byte[] pucKey,int[] key_len,byte[] phKeyHandle);


/**
* import key with kek
* 
* */
public int SDF_ImportKeyWithKEK(byte[] hSessionHandle, int algid, int kekindex, byte[] key, int keylength,byte[] phKeyHandle)
{	
	// keylength is forwarded separately from key.length.
	return nSDF_ImportKeyWithKEK(hSessionHandle, algid, kekindex, key, keylength,phKeyHandle);			
}
public native int nSDF_ImportKeyWithKEK(byte[] hSessionHandle, int algid, int kekindex, byte[] key, int keylength,byte[] phKeyHandle);

/**
* import key
* 
* */
public int SDF_ImportKey(byte[] hSessionHandle, byte[] key, int keylength,byte[] phKeyHandle)
{	
	// This is the same as SDF_ImportKeyWithKEK but with no algorithm ID or KEK index.
	return nSDF_ImportKey(hSessionHandle, key, keylength,phKeyHandle);			
}
public native int nSDF_ImportKey(byte[] hSessionHandle, byte[] key, int keylength,byte[] phKeyHandle);


/**
* delete key
* 
* */
public int SDF_DestroyKey(byte[] hSessionHandle, byte[] keyHandle)
{	
	// This class keeps no list of key handles, so destroying a key updates no state in Java.
	return nSDF_DestroyKey(hSessionHandle, keyHandle);			
}
public native int nSDF_DestroyKey(byte[] hSessionHandle, byte[] keyHandle);


/**
* sign with external ecc key
* 
* */
public int SDF_ExternalSign_ECC(byte[] hSessionHandle, int algid, byte[] pri, byte[] data, int datalength,byte[] signature)
{	
	// datalength is forwarded on its own, so signing a prefix of data works by passing a smaller
	// length.
	return nSDF_ExternalSign_ECC(hSessionHandle, algid, pri, data, datalength,signature);			
}
public native int nSDF_ExternalSign_ECC(byte[] hSessionHandle, int algid, byte[] pri, byte[] data, int datalength,byte[] signature);

/**
* verify with external ecc key
* 
* */
public int SDF_ExternalVerify_ECC(byte[] hSessionHandle, int algid, byte[] pub, byte[] data, int datalength,byte[] signature)
{	
	// The result is only the returned status code. No output length slot is passed.
	return nSDF_ExternalVerify_ECC(hSessionHandle, algid, pub, data, datalength,signature);			
}
public native int nSDF_ExternalVerify_ECC(byte[] hSessionHandle, int algid, byte[] pub, byte[] data, int datalength,byte[] signature);


/**
* sign with internal ecc key
* 
* */
public int SDF_InternalSign_ECC(byte[] hSessionHandle, int ISKIndex, byte[] data, int datalength,byte[] pucSignature)
{	
	// The index selects a key held on the device, and no key bytes cross the JNI boundary.
	return nSDF_InternalSign_ECC(hSessionHandle, ISKIndex, data, datalength,pucSignature);			
}
public native int nSDF_InternalSign_ECC(byte[] hSessionHandle, int ISKIndex, byte[] data, int datalength,byte[] pucSignature);

/**
* verify with internal ecc key
* 
* */
public int SDF_InternalVerify_ECC(byte[] hSessionHandle, int ISKIndex, byte[] data, int datalength,byte[] signature)
{	
	// This follows SDF_InternalSign_ECC, with the signature as the last argument.
	return nSDF_InternalVerify_ECC(hSessionHandle, ISKIndex, data, datalength,signature);			
}
public native int nSDF_InternalVerify_ECC(byte[] hSessionHandle, int ISKIndex, byte[] data, int datalength,byte[] signature);

/**
* encrypt with external ecc key
* 
* */
public int SDF_ExternalEncrypt_ECC(byte[] hSessionHandle, int algid, byte[] pub, byte[] data, int datalength,byte[] pucEncData)
{	
	// This has no output length slot, so the caller sizes pucEncData.
	return nSDF_ExternalEncrypt_ECC(hSessionHandle, algid, pub, data, datalength,pucEncData);			
}
public native int nSDF_ExternalEncrypt_ECC(byte[] hSessionHandle, int algid, byte[] pub, byte[] data, int datalength,byte[] pucEncData);


/**
* decrypt with external ecc key
* 
* */
public int SDF_ExternalDecrypt_ECC(byte[] hSessionHandle, int algid, byte[] pri, byte[] endata, byte[] pucData,int[] puiDataLength)
{	
	// The ciphertext is passed without a length. puiDataLength is the one-slot output for the
	// plaintext length.
	return nSDF_ExternalDecrypt_ECC(hSessionHandle, algid, pri, endata, pucData,puiDataLength);			
}
public native int nSDF_ExternalDecrypt_ECC(byte[] hSessionHandle, int algid, byte[] pri, byte[] endata, byte[] pucData,int[] puiDataLength);


/**
* symmetrical encrypt 
* 
* */
public int SDF_Encrypt(byte[] hSessionHandle,byte[] KeyHandle,int algid,byte[] iv, byte[] data, int datalen,byte[] pucEncData,int[] puiEncDataLength)
{	
	// The key is named by the handle array, not passed as raw bytes. datalen is forwarded on its
	// own.
	return nSDF_Encrypt(hSessionHandle,KeyHandle,algid,iv, data, datalen,pucEncData,puiEncDataLength);			
}
public native int nSDF_Encrypt(byte[] hSessionHandle,byte[] KeyHandle,int algid,byte[] iv, byte[] data, int datalen,byte[] pucEncData,int[] puiEncDataLength);


/**
* symmetrical decrypt 
* 
* */
public int SDF_Decrypt(byte[] hSessionHandle, byte[] keyhandle,int algid,byte[] iv, byte[] endata, int endatalen,byte[] pucData,int[] puiDataLength)
{	
	// This mirrors SDF_Encrypt, with ciphertext going in and plaintext coming out.
	return nSDF_Decrypt(hSessionHandle, keyhandle,algid,iv, endata, endatalen,pucData,puiDataLength);			
}
public native int nSDF_Decrypt(byte[] hSessionHandle, byte[] keyhandle,int algid,byte[] iv, byte[] endata, int endatalen,byte[] pucData,int[] puiDataLength);


/**
* caulate mac
* 
* */
public int SDF_CalculateMAC(byte[] hSessionHandle, byte[] keyhandle,int algid,byte[] iv, byte[] data, int datalen,byte[] pucMAC,int[] puiMACLength)
{	
	// The native is named nSDF_MAC, not nSDF_CalculateMAC, and JNI binds by that name, so renaming
	// it alone breaks the call.
	return nSDF_MAC(hSessionHandle, keyhandle,algid,iv, data, datalen,pucMAC, puiMACLength);			
}
public native int nSDF_MAC(byte[] hSessionHandle, byte[] keyhandle,int algid,byte[] iv, byte[] data, int datalen,byte[] pucMAC, int[] puiMACLength);


/**
* hash init
* 
* */
public int SDF_HashInit(byte[] hSessionHandle, int algid, byte[] pub, byte[] id, int idlen)
{	
	// This starts a hash on the session. HashUpdate and HashFinal take no hash handle, so the
	// running state is tied only to hSessionHandle.
	return nSDF_HashInit(hSessionHandle, algid, pub, id, idlen);			
}
public native int nSDF_HashInit(byte[] hSessionHandle, int algid, byte[] pub, byte[] id, int idlen);


/**
* hash update
* 
* */
public int SDF_HashUpdate(byte[] hSessionHandle, byte[] data, int datalen)
{	
	// This can be called any number of times between init and final, each time with its own
	// datalen.
	return nSDF_HashUpdate(hSessionHandle, data, datalen);			
}
public native int nSDF_HashUpdate(byte[] hSessionHandle, byte[] data, int datalen);


/**
* hash final
* 
* */
public int SDF_HashFinal(byte[] hSessionHandle, byte[] pucHash,int[] puiHashLength)
{	
	// puiHashLength is the one-slot output for the hash length.
	return nSDF_HashFinal(hSessionHandle, pucHash,puiHashLength);			
}
public native int nSDF_HashFinal(byte[] hSessionHandle, byte[] pucHash,int[] puiHashLength);


/**
* create file
* 
* */
public int SDF_CreateFile(byte[] hSessionHandle, byte[] filename, int namelen,int filesize)
{	
	// namelen is forwarded on its own, and no zero byte is added after the name.
	return nSDF_CreateFile(hSessionHandle, filename, namelen,filesize);			
}
public native int nSDF_CreateFile(byte[] hSessionHandle, byte[] filename, int namelen,int filesize);


/**
* read file
* 
* */
public int SDF_ReadFile(byte[] hSessionHandle, byte[] filename, int namelen,int offset,int[] puiFileLength,byte[] pucBuffer)
{	
	// puiFileLength is an int array forwarded with pucBuffer, and offset selects where reading
	// starts.
	return nSDF_ReadFile(hSessionHandle, filename, namelen,offset,puiFileLength,pucBuffer);			
}
public native int nSDF_ReadFile(byte[] hSessionHandle, byte[] filename, int namelen,int offset,int[] puiFileLength,byte[] pucBuffer);


/**
* write file
* 
* */
public int SDF_WriteFile(byte[] hSessionHandle, byte[] filename, int namelen,int offset,int filelen,byte[] data)
{	
	// filelen is forwarded separately from data.length.
	return nSDF_WriteFile(hSessionHandle, filename, namelen,offset,filelen,data);			
}
public native int nSDF_WriteFile(byte[] hSessionHandle, byte[] filename, int namelen,int offset,int filelen,byte[] data);


/**
* delete file
* 
* */
public int SDF_DeleteFile(byte[] hSessionHandle, byte[] filename, int namelen)
{	
	// The name rule from SDF_CreateFile applies: namelen is forwarded on its own and no zero byte
	// is added after the name.
	return nSDF_DeleteFile(hSessionHandle, filename, namelen);			
}
public native int nSDF_DeleteFile(byte[] hSessionHandle, byte[] filename, int namelen);

}
