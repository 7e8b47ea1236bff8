/*
 * Sends a batch of file digests to a cloud lookup service over UDP, writes each returned verdict
 * onto its item and records it in the shared VerdictCache for later local scans.
 */
package jp.velberia.kmsplus.anti;

import jp.velberia.kmsplus.net.UdpClient;

public class CloudScanClient {
    private VerdictCache verdictCache;

    public CloudScanClient() {
        verdictCache = VerdictCache.getInstance();
    }

    /**
     * The request is one count byte followed by each 16-byte MD5 in list order, so 10 items make
     * 161 bytes. The reply must repeat the count and hold one verdict byte per item, in the same
     * order. An empty list returns false. A failed send also returns false and gives every item
     * the client's error code. Any reply returns true, but one too short or with the wrong count
     * leaves the items untouched.
     */
    public boolean queryCloud(java.util.List<ScanResult2> list)
    {
        boolean ret = false;
        final int hashLength = 16;
        int totalLength = 1;
        if (!list.isEmpty()) {
            totalLength += list.size() * hashLength;
        }
        else {
            return false;
        }

        byte[] sendBuffer = new byte[totalLength];
        sendBuffer[0] = (byte)list.size();

        int hashCount = 0;
        for(ScanResult2 item : list) {
            byte[] md5 = item.getAppInfo().result.md5;
            System.arraycopy(md5, 0, sendBuffer, hashCount * hashLength + 1, hashLength);
            hashCount++;
        }

        UdpClient client = new UdpClient();
        client.setPayload(sendBuffer);
        if (client.sendRequest("cloud.scan.example", 9011, 5000L)) {
            byte[] recvBuffer = client.getReply();
            int index = 1;
            if (recvBuffer != null && recvBuffer.length >= list.size() + 1 && recvBuffer[0] == list.size()) {
                for (ScanResult2 item : list) {
                    byte verdict = recvBuffer[index++];
                    // A verdict outside 1 to 3 marks the item with action -100 and resets it to
                    // SAFE without caching.
                    if (verdict  < 1 || verdict > 3) {
                        item.setAction(-100);
                        item.getAppInfo().result.state = 1;
                    }
                    else {
                        item.setAction(0);
                        item.getAppInfo().result.state = verdict;
                        if (verdict == AppStateScanner.DANGERIUS) {
                            item.getAppInfo().result.operator = PsOperatorStatus.ePSOperator_UnInstall;
                        }

                        // A safe answer is cached as NON_INSTALLED, so scanFile later returns
                        // NON_INSTALLED for that digest instead of SAFE.
                        if (verdict==AppStateScanner.SAFE) {
                            verdictCache.put(item.getAppInfo().result.md5, AppStateScanner.NON_INSTALLED);
                        }
                        else {
                            verdictCache.put(item.getAppInfo().result.md5, verdict);
                        }
                    }
                }
            }
            ret = true;
        }
        else {
            int errorCode = client.getErrorCode();
            for (ScanResult2 item : list) {
                item.setAction(errorCode);
            }
        }

        return ret;
    }
 }
