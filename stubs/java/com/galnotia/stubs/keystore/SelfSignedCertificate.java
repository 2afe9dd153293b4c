// Stand-in for the device's Android Keystore ("AndroidKeyStore" provider, in-memory keys).
package com.galnotia.stubs.keystore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.security.auth.x500.X500Principal;

/**
 * Stand-in for the device's Android Keystore (see {@link AndroidKeyStoreProvider}): writes the
 * self-signed X.509 certificate (DER, signed SHA256withRSA) that the keystore keeps beside a
 * generated key pair, and reads it back with the platform's CertificateFactory.
 */
final class SelfSignedCertificate {

    /** AlgorithmIdentifier sha256WithRSAEncryption (1.2.840.113549.1.1.11) with NULL parameters. */
    private static final byte[] SHA256_WITH_RSA = {
            0x30, 0x0D, 0x06, 0x09, 0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7, 0x0D, 0x01, 0x01, 0x0B,
            0x05, 0x00};

    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    private SelfSignedCertificate() {
    }

    static X509Certificate create(KeyPair keyPair, X500Principal subject, BigInteger serialNumber, Date start,
                                  Date end) throws GeneralSecurityException {
        byte[] name = subject.getEncoded();
        byte[] tbsCertificate = der(0x30,
                der(0xA0, der(0x02, new byte[] {2})),   // version 3
                der(0x02, serialNumber.toByteArray()),
                SHA256_WITH_RSA,
                name,                                   // issuer: self-signed
                der(0x30, time(start), time(end)),
                name,
                keyPair.getPublic().getEncoded());      // SubjectPublicKeyInfo

        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(keyPair.getPrivate());
        signer.update(tbsCertificate);
        byte[] signature = signer.sign();
        byte[] bits = new byte[signature.length + 1];   // leading byte: no unused bits
        System.arraycopy(signature, 0, bits, 1, signature.length);

        byte[] certificate = der(0x30, tbsCertificate, SHA256_WITH_RSA, der(0x03, bits));
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(certificate));
    }

    /** UTCTime for the years 1950 to 2049, GeneralizedTime otherwise, as X.509 asks. */
    private static byte[] time(Date date) {
        Calendar calendar = Calendar.getInstance(UTC);
        calendar.setTime(date);
        int year = calendar.get(Calendar.YEAR);
        boolean utcTime = year >= 1950 && year < 2050;
        SimpleDateFormat format = new SimpleDateFormat(utcTime ? "yyMMddHHmmss'Z'" : "yyyyMMddHHmmss'Z'", Locale.US);
        format.setTimeZone(UTC);
        return der(utcTime ? 0x17 : 0x18, format.format(date).getBytes(Charset.forName("US-ASCII")));
    }

    /** One DER element: tag, definite length, then the parts as content. */
    private static byte[] der(int tag, byte[]... parts) {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            content.write(part, 0, part.length);
        }
        int length = content.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        if (length < 0x80) {
            out.write(length);
        } else if (length < 0x100) {
            out.write(0x81);
            out.write(length);
        } else if (length < 0x10000) {
            out.write(0x82);
            out.write(length >> 8);
            out.write(length);
        } else {
            out.write(0x83);
            out.write(length >> 16);
            out.write(length >> 8);
            out.write(length);
        }
        byte[] bytes = content.toByteArray();
        out.write(bytes, 0, bytes.length);
        return out.toByteArray();
    }
}
