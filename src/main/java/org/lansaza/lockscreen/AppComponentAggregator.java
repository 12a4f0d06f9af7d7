/*
 * Empty package-private class that exists only to carry an annotation listing class literals under
 * three keys: aggregatedDeps with 33 entries from package ac, defineComponentDeps with 15 from
 * package wb, and rootDeps with one class from nb. It declares no members, so adding or removing a
 * dependency means editing the matching array.
 */
package org.lansaza.lockscreen;

import ac.u_2;
import ac.v_2;
import ac.w_2;
import ac.z_2;

@pb.a_2(
    aggregatedDeps = {
        ac.a_2.class,
        ac.b_2.class,
        ac.c_2.class,
        ac.d_2.class,
        ac.e_2.class,
        ac.f_2.class,
        ac.g_2.class,
        ac.h_2.class,
        ac.i_2.class,
        ac.j_2.class,
        ac.k_2.class,
        ac.l_2.class,
        ac.m_2.class,
        ac.n_2.class,
        ac.o_2.class,
        ac.p_2.class,
        ac.q_2.class,
        ac.r_2.class,
        ac.s_2.class,
        ac.t_2.class,
        u_2.class,
        v_2.class,
        w_2.class,
        ac.x_2.class,
        ac.y_2.class,
        z_2.class,
        ac.a0_2.class,
        ac.b0_2.class,
        ac.c0_2.class,
        ac.d0_2.class,
        ac.e0_2.class,
        ac.f0_2.class,
        ac.g0_2.class
    },
    defineComponentDeps = {
        wb.a_2.class,
        wb.b_2.class,
        wb.c_2.class,
        wb.d_2.class,
        wb.e_2.class,
        wb.f_2.class,
        wb.g_2.class,
        wb.h_2.class,
        wb.i_2.class,
        wb.j_2.class,
        wb.k_2.class,
        wb.l_2.class,
        wb.m_2.class,
        wb.n_2.class,
        wb.o_2.class
    },
    rootDeps = nb.a_2.class
)
class AppComponentAggregator {
}
