/*
 * Chains two keyed lookups into one join: subclasses supply C ids to B items, join keys to A
 * items, and how to read a key from a B. joinAtoC calls getBbyC once, collects the distinct keys
 * of every B found, calls getAbyB once with them, and maps each C id to the union of the A items
 * reached through its Bs. mergeResult unions several such result maps by key.
 */
package com.soltevo.oci.platform.common;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class JoinResult<A, B, K>
{
   public abstract Map<K, Set<B>> getBbyC(Set<K> cIds) throws Exception;

   public abstract Map<K, Set<A>> getAbyB(Set<K> bIds) throws Exception;

   public abstract K getJoinKey(B b);

   public Map<K, Set<A>> joinAtoC(Set<K> cIds) throws Exception
   {
      Map<K, Set<B>> cIdToB = getBbyC(cIds);

      // Returns early, so getAbyB is never called when no C id has any B.
      if (cIdToB.isEmpty())
         return new HashMap<K, Set<A>>();

      Map<K, Set<A>> result = new HashMap<K, Set<A>>(cIdToB.keySet().size());
      Set<K> joinIds = new HashSet<K>(cIdToB.keySet().size());

      for (Set<B> bs : cIdToB.values())
      {
         for (B b : bs)
         {
            joinIds.add(getJoinKey(b));
         }
      }

      // Keys shared by several Bs sit once in the set, so each is looked up a single time.
      Map<K, Set<A>> bIdToA = getAbyB(joinIds);

      for (Map.Entry<K, Set<B>> lEntry : cIdToB.entrySet())
      {
         K cId = lEntry.getKey();
         Set<B> bs = lEntry.getValue();
         // aSet is created only when the first non-empty A set turns up, so a C id whose Bs reach
         // no A items is left out of the result rather than mapped to an empty set; e.g.
         // C1→{b1,b2}, b1→{a1}, b2→{} gives C1→{a1}.
         Set<A> aSet = null;
         for (B b : bs)
         {
            Set<A> as = bIdToA.get(getJoinKey(b));

            if (as == null || as.isEmpty())
               continue;

            if (aSet == null)
            {
               aSet = new HashSet<A>();
               result.put(cId, aSet);
            }

            aSet.addAll(as);
         }
      }

      return result;
   }

   public static <A, K> Map<K, Set<A>> mergeResult(Map<K, Set<A>>... maps)
   {
      Map<K, Set<A>> result = new HashMap<K, Set<A>>();

      for (Map<K, Set<A>> map : maps)
      {
         for (Map.Entry<K, Set<A>> entry : map.entrySet())
         {
            K key = entry.getKey();
            Set<A> values = entry.getValue();

            // Each key gets a fresh set that input sets are copied into, so the given maps are not
            // modified; a key in several maps gets the union of their sets.
            Set<A> resultSet = result.get(key);
            if (resultSet == null)
            {
               resultSet = new HashSet<A>(values.size());
               result.put(key, resultSet);
            }

            resultSet.addAll(values);
         }
      }

      return result;
   }
}
