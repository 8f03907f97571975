/*
 * Data access for contracts, adding one native query that pages through contracts due at an exact
 * completion date.
 */
package ru.itis.workexecutor.repositories;

import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

import ru.itis.workexecutor.enities.Contract;

public interface ContractsRepository extends JpaRepository<Contract, Long> {

    /**
     * Ordering by id makes pages deterministic, so limit 100 with offsets 0 and 100 selects
     * disjoint rows.
     */
    @Query(value = "SELECT * FROM contract WHERE completion_date=:date ORDER BY id LIMIT :limit OFFSET :offset", nativeQuery = true)
        Set<Contract> getTasksByTime(@Param("date") Long date, @Param("limit") Long limit, @Param("offset") Long offset);
}
