package se.norsazo.duo.stubs;

import com.shazam.sig.SampleRate;
import com.shazam.sig.SigOptions;
import com.shazam.sig.SigType;
import com.shazam.sigx.SigX;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Makes the audio-sync stand-ins' files from reference audio (raw PCM 16-bit little-endian mono,
 * 44.1 kHz): a fingerprint file (.mfp, the Mufin stand-in's reference DB entry) is the SigX
 * signature of the audio; a catalog (the ShazamKit stand-in's custom catalog) holds a title and a
 * signature per media item.
 *
 *   FingerprintTool out.mfp reference.pcm
 *   FingerprintTool out.ctlg title1=reference1.pcm title2=reference2.pcm ...
 */
public final class FingerprintTool {
    public static final int SAMPLE_RATE = 44100;
    private static final int CATALOG_MAGIC = 0x43544c47;

    public static byte[] fingerprint(byte[] pcm) {
        SigX sigX = new SigX(SigType.PROGRESSIVE, SampleRate.fromInt(SAMPLE_RATE), SigOptions.NORMAL);
        sigX.flow(pcm, pcm.length / 2);
        return sigX.getSignature();
    }

    public static byte[] catalog(Map<String, byte[]> referencesByTitle) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeInt(CATALOG_MAGIC);
            out.writeInt(referencesByTitle.size());
            for (Map.Entry<String, byte[]> entry : referencesByTitle.entrySet()) {
                byte[] signature = fingerprint(entry.getValue());
                out.writeUTF(entry.getKey());
                out.writeInt(signature.length);
                out.write(signature);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        if (args[0].endsWith(".mfp")) {
            Files.write(Paths.get(args[0]), fingerprint(Files.readAllBytes(Paths.get(args[1]))));
            return;
        }
        Map<String, byte[]> references = new LinkedHashMap<>();
        for (int i = 1; i < args.length; i++) {
            String[] titleAndFile = args[i].split("=", 2);
            references.put(titleAndFile[0], Files.readAllBytes(Paths.get(titleAndFile[1])));
        }
        Files.write(Paths.get(args[0]), catalog(references));
    }
}
