/*
 * Keeps elements in a sorted linked list ordered by their own compareTo, plus two maps kept in
 * step with it: one from key to list node, used by remove, and one from index value to the node of
 * the smallest element with that index. add and remove update the list and both maps together,
 * while ceiling and floor read only the index map.
 */
package utw.collections;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import utw.function.UtConsumer;
import utw.function.UtFunction;

/**
 * UtNavigableIndexedSet支持元素的快速定位和比较，
 * 其实现原理就是对SortedLinkedList做的定位扩展
 * 首先，它是一个无序集合，可以根据元素的特征，从集合中取出该元素，并可根据某一特征，随机查找。
 * <br/>
 * 限制：
 * <br/>
 * 1，所有元素都必然有且仅有一个唯一的key保存在集合中
 * <br/>
 * 2，它提供了按照index进行定位的上下文定位方法，主要是提供了类
 * 似TreeMap中的ceiling和floor方法，也就是查找定位点在元素index
 * 是大于该点的最小元素或小于该点的最大元素
 */
public class UtNavigableIndexedSet<K, I extends Comparable<I>, V extends Comparable<V>> implements UtEnumerable<V> {
    private final UtSortedLinkedList<V> mList = new UtSortedLinkedList<>();
    private final Map<K, UtLinkedList.Node<V>> mNodeMap = new HashMap<>();
    /**
     * Holds, for each index value, the node of the smallest element with that index; add starts
     * its list scan from these nodes, so elements ordered by compareTo must also be ordered by
     * index.
     */
    private final TreeMap<I, UtLinkedList.Node<V>> mIndexMap = new TreeMap<>();
    private final UtFunction<V, K> mKeySupplier;
    private final UtFunction<V, I> mIndexGenerator;

    public UtNavigableIndexedSet(UtFunction<V, K> keySupplier, UtFunction<V, I> indexGenerator) {
        mKeySupplier = keySupplier;
        mIndexGenerator = indexGenerator;
    }

    public void add(V element) {
        I index = mIndexGenerator.apply(element);
        // 在索引map中查找离当前元素的索引最近的小于他的元素的Entry
        Map.Entry<I, UtLinkedList.Node<V>> indexFloorEntry = mIndexMap.floorEntry(index);
        UtLinkedList.Node<V> node;
        // Starting the scan at the floor node skips every group with a smaller index: with indices
        // 10 and 20 present, an element with index 15 is searched for from the smallest index-10
        // element, then gets its own entry 15.
        if (indexFloorEntry != null) {
            // 有离当前元素的索引最近的小于他的元素
            node = mList.insert(indexFloorEntry.getValue(), element);
            // 如果索引的key相同，则比较两个同key元素的大小，将较小的元素作为索引节点
            if (!indexFloorEntry.getKey().equals(index)
                    || node.elem.compareTo(indexFloorEntry.getValue().elem) <= 0) {
                // 刷新索引表
                mIndexMap.put(index, node);
            }
        } else {
            node = mList.insert(element);
            // 刷新索引表
            mIndexMap.put(index, node);
        }
        // The node is recorded under the element's key so that remove can find it without scanning
        // the list.
        K key = mKeySupplier.apply(element);
        // 记录该key对应的元素节点
        mNodeMap.put(key, node);
    }

    public void remove(V element) {
        K key = mKeySupplier.apply(element);
        // 获取该key对应的元素所在的node
        UtLinkedList.Node<V> node = mNodeMap.get(key);
        if (node != null) {
            //在移除元素后需要重新整理保存在索引表中的节点引用
            I index = mIndexGenerator.apply(element);
            // 如果存在相同索引的元素，则需要选出一个合适的元素做索引
            // 只有在相等索引表中保存的是当前需要移除的元素时才需要刷新索引值保存的元素
            if (mIndexMap.containsKey(index) && mIndexMap.get(index) == node) {
                UtLinkedList.Node<V> nextNode = mList.next(node);
                // Since the indexed node is the smallest of its group, the next list node is the
                // next smallest of that group only if it has the same index; the entry is repaired
                // before the node is unlinked, while its successor can still be read.
                if (nextNode == null || !index.equals(mIndexGenerator.apply(nextNode.elem))) {
                    // 如果没有其他相同索引的元素，则直接移除索引
                    mIndexMap.remove(index);
                } else {
                    mIndexMap.put(index, nextNode);
                }
            }
            mList.remove(node);
            mNodeMap.remove(key);
        }
    }

    public void clear() {
        mList.clear();
        mNodeMap.clear();
        mIndexMap.clear();
    }

    /**
     * 查找index大于等于参数index的最小值
     * @param index 索引值
     * @return 索引值大于等于指定值的最小值，如果没有则返回null
     */
    public V ceiling(I index) {
        // The element returned is the one stored for the nearest index, which is the smallest
        // element having that index.
        Map.Entry<I, UtLinkedList.Node<V>> indexCeilingEntry = mIndexMap.ceilingEntry(index);
        return indexCeilingEntry != null ? indexCeilingEntry.getValue().elem : null;
    }

    /**
     * 查找index小于等于参数index的最大值
     * @param index 索引值
     * @return 索引值小于等于指定值的最大值，如果没有则返回null
     */
    public V floor(I index) {
        Map.Entry<I, UtLinkedList.Node<V>> indexFloorEntry = mIndexMap.floorEntry(index);
        return indexFloorEntry != null ? indexFloorEntry.getValue().elem : null;
    }

    @Override
    public void forEach(UtConsumer<V> consumer) {
        mList.forEach(consumer);
    }
}
