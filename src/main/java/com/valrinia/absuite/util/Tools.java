/*
 * Machine and startup helpers built on the JDK's network, security and file-channel classes.
 * getMacs hashes each hardware address through MD5_Encode64, decryptText uses a bundled RSA public
 * key, and isAlreadyRunning detects a second copy on Windows with a file lock kept in sLock.
 */
package com.valrinia.absuite.util;

import com.valrinia.absuite.contract.Constants;
import com.valrinia.absuite.contract.TypeOS;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.logging.Level;

import javax.crypto.Cipher;

public class Tools {
    /**
     * Keeps the lock from isAlreadyRunning referenced for the life of the class.
     */
    static FileLock sLock;

    public static List<String> getMacs() {
        ArrayList<String> macs = new ArrayList<>();
        // The list starts with an empty string, so it is never empty; hashes are placed around
        // that entry as addresses are seen.
        macs.add("");
        try {
            NetworkInterface.networkInterfaces().forEach(ni -> {
                ni.inetAddresses().forEach(address -> {
                    try {
                        byte[] hardwareAddress = ni.getHardwareAddress();
                        if (hardwareAddress != null) {
                            // A hash is added once per address, so an interface with several
                            // addresses appears several times. Hashes for other addresses go to
                            // the front, in reverse of the order seen, while link-local or
                            // loopback ones go after the empty entry.
                            if (address.isLinkLocalAddress() || address.isLoopbackAddress()) {
                                macs.add(MD5_Encode64(hardwareAddress));
                            } else {
                                macs.add(0, MD5_Encode64(hardwareAddress));
                            }
                        }
                    } catch (SocketException ex) {
                        System.out.println("here ?");
                        AppLogger.getInstance().log(ex.getMessage(), Tools.class.getName(), Level.SEVERE);
                    }
                });
            });
        } catch (SocketException ex) {
            System.out.println("here ? 2");
            AppLogger.getInstance().log(ex.getMessage(), Tools.class.getName(), Level.SEVERE);
        }
        return macs;
    }

    public static String MD5_Encode64(byte[] source) {
        String encodedValue = "";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(source);
            // MD5 gives 16 bytes, which unpadded Base64 turns into 22 characters; if MD5 is
            // unavailable an empty string is returned.
            byte[] raw = md.digest();
            encodedValue = Base64.getEncoder().withoutPadding().encodeToString(raw);
        } catch (NoSuchAlgorithmException e) {
            AppLogger.getInstance().log(e.getMessage(), Tools.class.getName(), Level.SEVERE);
        }
        return encodedValue;
    }

    public static String decryptText(String encodedData) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA");
        ByteArrayOutputStream bouts = new ByteArrayOutputStream();
        InputStream keyRes = Tools.class.getResourceAsStream("/other/id_rsa_2.pub");
        byte[] buffer = new byte[512];
        int bytesRead;
        // Copies the whole key resource, 512 bytes at a time, into memory.
        while ((bytesRead = keyRes.read(buffer)) != -1) {
            bouts.write(buffer, 0, bytesRead);
        }
        X509EncodedKeySpec spec = new X509EncodedKeySpec(bouts.toByteArray());
        KeyFactory factory = KeyFactory.getInstance("RSA");
        // Decrypting with the public key recovers data encrypted with the matching private key;
        // the input is Base64 and the result is read as UTF-8.
        cipher.init(Cipher.DECRYPT_MODE, factory.generatePublic(spec));
        return new String(cipher.doFinal(Base64.getDecoder().decode(encodedData)), "UTF-8");
    }

    public static boolean isAlreadyRunning() {
        // On systems other than Windows no check is made and false is returned.
        if (!Constants.TYPE_OS.equals(TypeOS.Windows)) {
            return false;
        }
        try {
            FileChannel channel = FileChannel.open(Paths.get(Constants.FILE_INSTANCE_RUNNING), StandardOpenOption.APPEND, StandardOpenOption.CREATE);
            channel.force(true);
            // tryLock returns null when another process holds the lock, meaning a copy is already
            // running; the channel stays open so this process keeps its own lock. An IOException
            // also counts as already running.
            sLock = channel.tryLock();
            return sLock == null;
        } catch (IOException e) {
            AppLogger.getInstance().logError("unable to aquire lock:" + e.getMessage());
            return true;
        }

    }

}
