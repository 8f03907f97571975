/*
 * JPA entity for a contract row: an identity-generated id, a name, a completion date matched
 * against batch times, an amount grown by its percent when executed, and an executed flag. Every
 * column except the id is non-null.
 */
package ru.itis.workexecutor.enities;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Setter
@Getter
public class Contract {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    @Column(nullable = false)
    private String name;
    /**
     * Matched for exact equality with a batch time, which ScheduleExecutor treats as epoch
     * seconds.
     */
    @Column(nullable = false)
    private Long completionDate;
    @Column(nullable = false)
    private Double amount;
    @Column(nullable = false)
    private Double percent;
    @Column(nullable = false)
    private Boolean isExecuted;
}
