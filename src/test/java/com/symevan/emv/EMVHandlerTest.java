/*
 * Runs EMVHandler transactions against EmvCard objects inserted through AudioRigAccess, with the
 * kernel answered by the ShadowEmvKernel shadow. The tests cover an offline approval with
 * auto-read and an online approval driven by the listener, with an application choice and a PIN.
 * They also cover a cancel from the listener, the choice of the card's CA key, the rejection of an
 * unknown application, and a step-by-step run that ends at the kernel's signature check. Calls
 * logs each listener callback in order, so a whole transaction path is compared as one string. The
 * default Locale is saved and restored because one test changes it.
 */
package com.symevan.emv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.symevan.AudioRigAccess;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.EmvCard;

@RunWith(RobolectricTestRunner.class)
public class EMVHandlerTest {

    private static final String PAN = "6222021234567890123";

    private final AudioRigAccess rig = new AudioRigAccess();
    private EMVHandler emv;
    /**
     * Captured when the test instance is built, before any test changes the default.
     */
    private final java.util.Locale locale = java.util.Locale.getDefault();

    @Before
    public void setUp() throws Exception {
        emv = new EMVHandler(rig.context());
        // The rig is started with the handler so that commands from emv reach the simulated
        // reader.
        rig.start(emv);
    }

    @After
    public void tearDown() {
        rig.destroy();
        java.util.Locale.setDefault(locale);
    }

    @Test
    public void emvProcessReadsTheCardAndApprovesOffline() {
        EmvCard card = new EmvCard(PAN, "491231", "4321").application("A0000003330101", "DEBIT", 1);
        rig.insert(card);
        // a phone in Arabic (Egypt): the transaction date and time still reach the kernel in ASCII digits
        java.util.Locale.setDefault(new java.util.Locale("ar", "EG"));

        assertEquals(EMVConstants.STATUS_OK, emv.emvProcess(new EMVConfigure(1).getEmvConfig()));
        // Tags 9A and 9F21 together must be twelve ASCII digits, six for the date and six for the
        // time.
        assertTrue(emv.getTLVData(0x9a) + emv.getTLVData(0x9f21), (emv.getTLVData(0x9a) + emv.getTLVData(0x9f21)).matches("[0-9]{12}"));
        assertEquals("Trans Approved!", emv.getMessage());
        assertEquals(PAN, emv.getIcPan());
        // Track 2 equivalent data from the chip uses d as the separator, followed by the expiry
        // year and month, 4912.
        assertTrue(emv.getICTrack2Data(), emv.getICTrack2Data().startsWith(PAN + "d4912"));
        assertEquals("491231", emv.getIcExpDate());
        assertEquals("001", emv.getIcSeq());
        // 9F27 is the cryptogram information data; 40 marks a TC, an approval.
        assertEquals("40", emv.getTLVData(0x9f27));
        // auto-read bypasses PIN entry: no PIN reached the card
        assertEquals(3, card.pinTries());
        emv.icOff();
    }

    @Test
    public void theListenerChoosesEntersThePinAndApprovesOnline() {
        // CREDIT's 0x81 is lower than DEBIT's 0x82, so CREDIT is first in the list the listener
        // receives and is selected.
        rig.insert(new EmvCard(PAN, "491231", "4321")
                .application("A0000003330101", "DEBIT", 0x82)
                .application("A0000003330102", "CREDIT", 0x81));
        Calls calls = new Calls();
        // With auto-read off, every listener step is called, including PIN entry.
        emv.setAutoRead(false);
        emv.addEMVListener(calls);

        assertEquals(EMVConstants.STATUS_OK, emv.emvProcess(new EMVConfigure(500).getEmvConfig()));
        // The PIN prompt gets type 2 with 3 tries left; submit returns ONLINE_APPROVE with ARC
        // 3030; confirm follows and no reversal is made.
        assertEquals("[select CREDIT, read, pin 2/3, submit, confirm]", calls.toString());
        assertEquals("Txn Online Approved!", emv.getMessage());
        String field55 = emv.getIcField55().toLowerCase();
        // Field 55 must hold tag 9F26 with 8 bytes of cryptogram and 9F27 with the value 40.
        assertTrue(field55, field55.contains("9f2608") && field55.contains("9f270140"));
    }

    @Test
    public void aCancelDuringTheTransactionEndsIt() {
        rig.insert(new EmvCard(PAN, "491231", "4321").application("A0000003330101", "DEBIT", 1));
        emv.setAutoRead(false);
        // Cancels from inside onReadData, so the process stops mid-transaction.
        emv.addEMVListener(new Calls() {
            @Override
            public boolean onReadData() {
                emv.cancel();
                return true;
            }
        });

        // The cancel ends the process with EMV_USER_CANCEL, and the message reports termination.
        assertEquals(EMVConstants.EMV_USER_CANCEL, emv.emvProcess(new EMVConfigure(500).getEmvConfig()));
        assertEquals("Trans Terminated!", emv.getMessage());
    }

    @Test
    public void theCaKeyOfTheCardsRidAndIndexIsPickedAndAnUnknownCardEndsInError() {
        // caKey 03 makes the card name CA key index 3 under RID A000000333, the first five bytes
        // of its AID.
        rig.insert(new EmvCard(PAN, "491231", "123456").application("A0000003330101", "DEBIT", 1).caKey("03"));
        assertEquals(EMVConstants.STATUS_OK, emv.emvProcess(new EMVConfigure(1).getEmvConfig()));
        // The shadow records the CA keys handed to the kernel; only the one matching the card's
        // RID and index is expected.
        List<EMVCapk> capks = ((standin.ShadowEmvKernel) org.robolectric.shadow.api.Shadow.extract(emv)).capks();
        assertEquals(1, capks.size());
        assertEquals(3, capks.get(0).getKeyID());
        assertEquals("A000000333", capks.get(0).getRID());

        rig.insert(new EmvCard(PAN, "491231", "123456").application("A0000000041010", "OTHER", 1));
        // A card whose only application is A0000000041010 is not accepted by this configuration
        // and ends in EMV_NOT_ACCEPT.
        assertEquals(EMVConstants.EMV_NOT_ACCEPT, emv.emvProcess(new EMVConfigure(1).getEmvConfig()));
    }

    @Test
    public void processStopsAtTheKernelSignatureCheck() {
        rig.insert(new EmvCard(PAN, "491231", "4321").application("A0000003330101", "DEBIT", 1));
        // Runs the steps one at a time, in order: kernelInit with the configuration, then icReset,
        // then process.
        emv.kernelInit(new EMVConfigure(1).getEmvConfig());
        // the reader's answer to the kernel's shake-hand (8 bytes, padded as audio replies are)
        assertEquals(16, ((standin.ShadowEmvKernel) org.robolectric.shadow.api.Shadow.extract(emv)).shakeHand().length);
        // The reset reply is checked only by its first byte.
        assertTrue(emv.icReset().startsWith("38"));
        // process stops at the signature check with EMV_SIG_ERR.
        assertEquals(EMVConstants.EMV_SIG_ERR, emv.process());
    }

    /**
     * Logs each callback and answers with fixed values: the first application, continue reading,
     * PIN 4321, and an online approval with ARC 3030.
     */
    private static class Calls implements EMVListener {
        private final List<String> calls = new ArrayList<String>();

        @Override
        public int onSelectApp(List<String> apps) {
            // the candidates come sorted by priority, lowest first
            calls.add("select " + apps.get(0).replaceAll(".*\"appLabel\":\"(\\w+)\".*", "$1"));
            // Index 0 picks the first candidate, the label just logged.
            return 0;
        }

        @Override
        public boolean onReadData() {
            calls.add("read");
            return true;
        }

        @Override
        public String onReadPin(int type, int tries) {
            calls.add("pin " + type + "/" + tries);
            // The same PIN the test cards are built with.
            return "4321";
        }

        @Override
        public EMVResponse onSubmitData() {
            calls.add("submit");
            EMVResponse response = new EMVResponse();
            // ONLINE_APPROVE with ARC 3030 leads the handler to report Txn Online Approved! and
            // then call onConfirmData.
            response.setStatus(EMVConstants.ONLINE_APPROVE);
            response.setARC("3030");
            return response;
        }

        @Override
        public void onConfirmData() {
            calls.add("confirm");
        }

        @Override
        public void onReversalData() {
            calls.add("reversal");
        }

        @Override
        public String toString() {
            return calls.toString();
        }
    }
}
