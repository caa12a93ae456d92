/*
 * Loads an opening tree from a packed asset into memory once and answers lookups against it. It
 * can name the opening reached by a move sequence, list the named continuations from a position,
 * and find entries whose strings match a regex. Nodes live in a flat byte array addressed by
 * index, with parent, first-child and next-sibling links, and node 0 is the root. Names live in a
 * separate string array that nodes refer to by index. Every query ends in createEcoEntry, which
 * turns a node index into an EcoEntry holding its names and the move path from the root.
 */
package com.synodor.chess.eco;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.synodor.chess.logic.Move;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class EcoBook {

    /**
     * Created lazily by getInstance, so the Context of the first call is the one used for loading.
     */
    private static EcoBook instance;

    // 14-byte node records: move, eco, opening, variation, parent, first child, next sibling
    private byte[] nodePool;
    /**
     * Strings referenced by the ECO, opening and variation fields of node records; a field value
     * of -1 means none.
     */
    private String[] strPool;

    /**
     * Reads the whole asset, then splits it at the terminating record; on IOException the
     * exception is only printed and both pools stay null.
     */
    private EcoBook(Context context) {
        try {
            InputStream fin = context.getAssets().open("eco_cn.dat");
            int length = fin.available();
            byte[] data = new byte[length];
            fin.read(data);
            fin.close();

            int nNodes = 0;
            // Counts records until one whose move field reads 0xFFFF (-1); that record is the
            // terminator and is not copied into nodePool.
            while (getInt16(data, nNodes * 14) != -1) {
                nNodes++;
            }
            nodePool = new byte[nNodes * 14];
            System.arraycopy(data, 0, nodePool, 0, nNodes * 14);

            // Zero-terminated UTF-8 strings follow the terminating record
            List<String> names = new ArrayList<>();
            // Strings begin right after the terminator, e.g. 3 nodes give start = 4 * 14 = 56;
            // bytes after the last zero byte never become a string.
            int start = (nNodes + 1) * 14;
            for (int i = start; i < data.length; i++) {
                if (data[i] == 0) {
                    names.add(new String(data, start, i - start, "UTF-8"));
                    start = i + 1;
                }
            }
            strPool = names.toArray(new String[names.size()]);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a replacement map from tab-separated lines (first column to second) and writes a new
     * data file to external storage.
     */
    private void toCN(Context context) {
        try {
            Map<String, String> map = new HashMap<>();
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(context.getAssets().open("out.txt")));
            String line;
            while ((line = reader.readLine()) != null) {
                String[] array = line.split("\t");
                // A later line with the same key overwrites an earlier one.
                map.put(array[0], array[1]);
            }
            reader.close();

            File file = new File(Environment.getExternalStorageDirectory().getPath() + File.separator +
                    "eco_cn.dat");
            FileOutputStream out = new FileOutputStream(file);
            out.write(nodePool);
            // Writes the same layout the constructor reads: node records, a 14-byte all-0xFF
            // terminator, then each string followed by a zero byte, so string indexes keep their
            // order.
            byte[] terminator = new byte[14];
            Arrays.fill(terminator, (byte) 0xFF);
            out.write(terminator);
            terminator = new byte[]{0x00};
            for (String name : strPool) {
                if (map.containsKey(name)) {
                    out.write(map.get(name).getBytes("UTF-8"));
                } else {
                    out.write(name.getBytes("UTF-8"));
                }
                out.write(terminator);
            }
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Names the opening of a played line; when no node on the matched path carries an opening
     * name, this yields node 0, the root.
     */
    public EcoEntry queryEcoEntry(Move[] moves) {
        int node = searchRootNode(moves);
        return createEcoEntry(node);
    }

    /**
     * Follows one child per move from the root and stops at the first move with no matching child.
     * Only nodes whose opening field is set update the result, so the deepest named node on the
     * matched prefix wins; e.g. if the e4 node is named but the following e5 and Nf3 nodes are
     * not, e4's node is returned.
     */
    private int searchRootNode(Move[] moves) {
        int result = 0;
        int parent = 0;
        if (moves != null) {
            for (int n = 0; n < moves.length; n++) {
                int move = moves[n].getValue();
                int child = getNodeFirstChild(parent);
                if (child == -1) {
                    break;
                }
                do {
                    if (getNodeMove(child) == move) {
                        parent = child;
                        if (getNodeOpn(parent) != -1) {
                            result = parent;
                        }
                        break;
                    }
                    child = getNodeNextSibling(child);
                } while (child != -1);

                // The sibling list ran out without a match, so no later move can be in the tree
                // either.
                if (child == -1) {
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Lists the children of the exact position reached that carry an ECO code; the result is empty
     * when the moves leave the tree or the position has no children.
     */
    public EcoEntry[] queryEcoNextEntries(Move[] moves) {
        EcoEntry[] ecos;
        int node = searchCurrentNode(moves);

        if (node == -1) {
            ecos = new EcoEntry[0];
        } else {
            List<Integer> list = new ArrayList<>();
            node = getNodeFirstChild(node);
            if (node == -1) {
                ecos = new EcoEntry[0];
            } else {
                do {
                    if (getNodeEco(node) != -1) {
                        list.add(node);
                    }
                    node = getNodeNextSibling(node);
                } while (node != -1);

                ecos = new EcoEntry[list.size()];
                for (int n = 0; n < ecos.length; n++) {
                    ecos[n] = createEcoEntry(list.get(n));
                }
            }
        }
        return ecos;
    }

    /**
     * Unlike searchRootNode, any unmatched move gives -1; null or empty moves give 0, the root.
     */
    private int searchCurrentNode(Move[] moves) {
        int result = -1;
        int parent = 0;
        if (moves != null) {
            for (int n = 0; n < moves.length; n++) {
                int move = moves[n].getValue();
                int child = getNodeFirstChild(parent);
                if (child == -1) {
                    return result;
                }
                do {
                    if (getNodeMove(child) == move) {
                        parent = child;
                        break;
                    }
                    child = getNodeNextSibling(child);
                } while (child != -1);

                if (child == -1) {
                    return result;
                }
            }
        }
        result = parent;
        return result;
    }

    /**
     * Uses find, so the regex may match anywhere in a string, then maps the matching string
     * indexes to nodes.
     */
    public EcoEntry[] queryEcoEntries(Pattern pattern) {
        List<Integer> strList = new ArrayList<>();
        for (int n = 0; n < strPool.length; n++) {
            if (pattern.matcher(strPool[n]).find()) {
                strList.add(n);
            }
        }
        EcoEntry[] entries;
        if (strList.isEmpty()) {
            entries = new EcoEntry[0];
        } else {
            List<Integer> nodeList = queryNodeList(strList);
            entries = new EcoEntry[nodeList.size()];
            for (int n = 0; n < entries.length; n++) {
                entries[n] = createEcoEntry(nodeList.get(n));
            }
        }
        return entries;
    }

    /**
     * strList is ascending because queryEcoEntries adds indexes in order, which binarySearch
     * requires. The opening field is checked only when the ECO field is set, and the variation
     * field only when the opening field is set; each node is added at most once.
     */
    private List<Integer> queryNodeList(List<Integer> strList) {
        List<Integer> nodeList = new ArrayList<>();
        int sum = nodePool.length / 14;
        for (int n = 0; n < sum; n++) {
            int index = getNodeEco(n);
            if (index != -1) {
                if (Collections.binarySearch(strList, index) >= 0) {
                    nodeList.add(n);
                    continue;
                } else {
                    index = getNodeOpn(n);
                    if (index != -1) {
                        if (Collections.binarySearch(strList, index) >= 0) {
                            nodeList.add(n);
                            continue;
                        } else {
                            index = getNodeVar(n);
                            if (index == -1) {
                                continue;
                            } else {
                                if (Collections.binarySearch(strList, index) >= 0) {
                                    nodeList.add(n);
                                }
                            }
                        }
                    }
                }
            }
        }
        return nodeList;
    }

    /**
     * Walks parent links up to, but not including, node 0 and then reverses, so moves run from the
     * first move to this node's move; node 0 itself gives an empty move array.
     */
    private EcoEntry createEcoEntry(int node) {
        EcoEntry eco = new EcoEntry();
        eco.setEco(getStr(getNodeEco(node)));
        eco.setOpn(getStr(getNodeOpn(node)));
        eco.setVar(getStr(getNodeVar(node)));

        List<Move> list = new ArrayList<>();
        while (node > 0) {
            list.add(Move.create(getNodeMove(node)));
            node = getNodeParent(node);
        }
        Collections.reverse(list);
        eco.setMoves(list.toArray(new Move[list.size()]));
        return eco;
    }

    private int getNodeMove(int index) {
        return getInt16(nodePool, index * 14);
    }

    private int getNodeEco(int index) {
        return getInt16(nodePool, index * 14 + 2);
    }

    private int getNodeOpn(int index) {
        return getInt16(nodePool, index * 14 + 4);
    }

    private int getNodeVar(int index) {
        return getInt16(nodePool, index * 14 + 6);
    }

    private int getNodeParent(int index) {
        return getInt16(nodePool, index * 14 + 8);
    }

    private int getNodeFirstChild(int index) {
        return getInt16(nodePool, index * 14 + 10);
    }

    private int getNodeNextSibling(int index) {
        return getInt16(nodePool, index * 14 + 12);
    }

    // Little-endian unsigned 16-bit value; 0xFFFF means -1
    private static int getInt16(byte[] array, int pos) {
        // Example: bytes 0x34, 0x12 give 0x1234 (4660); both bytes 0xFF give -1, so 65535 can
        // never be returned.
        int temp;
        temp = (array[pos + 1] & 0xFF) << 8;
        temp = temp | (array[pos] & 0xFF);
        if (temp == 0xFFFF) {
            temp = -1;
        }
        return temp;
    }

    private String getStr(int index) {
        // Maps -1 and any other out-of-range index to an empty string rather than null.
        return (index >= 0 && index < strPool.length) ? strPool[index] : "";
    }

    /**
     * Loads on the first call only; later calls return the same book whatever Context they pass.
     */
    public static EcoBook getInstance(Context context) {
        if (instance == null) {
            instance = new EcoBook(context);
        }
        return instance;
    }

    /**
     * Logs each string that is not exactly an ECO code such as B20 (a letter A to E and two
     * digits), tab-separated, together with the first node that uses it as opening or variation.
     */
    public void printTranslationStrings() {
        Pattern eco = Pattern.compile("[A-E]\\d{2}");
        for (int n = 0; n < strPool.length; n++) {
            if (!eco.matcher(strPool[n]).matches()) {
                EcoEntry entry = findFirstMatchEcoEntry(n);
                Log.e("eco", "\t" + strPool[n] + "\t" + entry.toString());
            }
        }
    }

    /**
     * Scans nodes in index order; returns null when no node refers to the string as opening or
     * variation.
     */
    private EcoEntry findFirstMatchEcoEntry(int strIndex) {
        EcoEntry ecoEntry = null;
        int sum = nodePool.length / 14;
        for (int n = 0; n < sum; n++) {
            if (getNodeOpn(n) == strIndex || getNodeVar(n) == strIndex) {
                ecoEntry = createEcoEntry(n);
                break;
            }
        }
        return ecoEntry;
    }
}
