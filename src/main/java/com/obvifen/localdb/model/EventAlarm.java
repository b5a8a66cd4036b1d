/*
 * Holds a private id and a set of public flags, all primitive booleans except cpt, which is a
 * boxed Boolean. The code only stores and returns these flags and never combines or interprets
 * them. The constructor and toString take the flags in declaration order, while the getters and
 * setters are arranged alphabetically. A new flag therefore has to be added in every one of these
 * places by hand.
 */
package com.obvifen.localdb.model;

public class EventAlarm {

    /**
     * id is private and reachable only through getId and setId, unlike the public flags below.
     */
    private Long id;

    public boolean asys;
    public boolean vfvta;
    public boolean vta;
    public boolean vbrd;
    public boolean etac;
    public boolean ebrd;
    public boolean nsvt;
    public boolean vrt;
    public boolean run;
    /**
     * cpt is the only boxed flag, so it can be null. Code that unboxes it, such as if
     * (alarm.getCpt()), throws NullPointerException while it is null.
     */
    public Boolean cpt;
    public boolean mti;
    public boolean pvcs;
    public boolean potront;
    public boolean bgm;
    public boolean tgm;
    public boolean vpb;
    public boolean pas;
    public boolean pnc;
    public boolean pnp;
    public boolean mis;
    public boolean tac;
    public boolean brd;
    public boolean ireg;
    public boolean af;
    public boolean svta;
    public boolean svcpt;
    public boolean svbgm;
    public boolean svtgm;
    public boolean svpb;
    public boolean pns;
    public boolean stdalert;
    public boolean stealert;


    /**
     * Takes id plus 32 flags positionally, in the same order as the field declarations. Almost
     * every parameter is boolean, so swapping two of them, such as vta and vbrd, compiles and
     * silently sets the wrong flags. The cpt parameter accepts null.
     */
    public EventAlarm(Long id, boolean asys, boolean vfvta, boolean vta,
            boolean vbrd, boolean etac, boolean ebrd, boolean nsvt, boolean vrt,
            boolean run, Boolean cpt, boolean mti, boolean pvcs, boolean potront,
            boolean bgm, boolean tgm, boolean vpb, boolean pas, boolean pnc,
            boolean pnp, boolean mis, boolean tac, boolean brd, boolean ireg,
            boolean af, boolean svta, boolean svcpt, boolean svbgm, boolean svtgm,
            boolean svpb, boolean pns, boolean stdalert, boolean stealert) {
        this.id = id;
        this.asys = asys;
        this.vfvta = vfvta;
        this.vta = vta;
        this.vbrd = vbrd;
        this.etac = etac;
        this.ebrd = ebrd;
        this.nsvt = nsvt;
        this.vrt = vrt;
        this.run = run;
        this.cpt = cpt;
        this.mti = mti;
        this.pvcs = pvcs;
        this.potront = potront;
        this.bgm = bgm;
        this.tgm = tgm;
        this.vpb = vpb;
        this.pas = pas;
        this.pnc = pnc;
        this.pnp = pnp;
        this.mis = mis;
        this.tac = tac;
        this.brd = brd;
        this.ireg = ireg;
        this.af = af;
        this.svta = svta;
        this.svcpt = svcpt;
        this.svbgm = svbgm;
        this.svtgm = svtgm;
        this.svpb = svpb;
        this.pns = pns;
        this.stdalert = stdalert;
        this.stealert = stealert;
    }


    /**
     * Leaves the 31 primitive flags false and both id and cpt null.
     */
    public EventAlarm() {
    }


    /**
     * The getters run alphabetically by flag name, not in declaration order. Each flag getter
     * except getCpt returns a primitive boolean, so it can never yield null.
     */
    public boolean getAf() {
        return af;
    }


    public boolean getAsys() {
        return asys;
    }


    public boolean getBgm() {
        return bgm;
    }


    public boolean getBrd() {
        return brd;
    }


    /**
     * Returns the boxed value as stored, which is null unless the constructor or setCpt supplied a
     * value.
     */
    public Boolean getCpt() {
        return cpt;
    }


    public boolean getEbrd() {
        return ebrd;
    }


    public boolean getEtac() {
        return etac;
    }


    public Long getId() {
        return id;
    }


    public boolean getIreg() {
        return ireg;
    }


    public boolean getMis() {
        return mis;
    }


    public boolean getMti() {
        return mti;
    }


    public boolean getNsvt() {
        return nsvt;
    }


    public boolean getPas() {
        return pas;
    }


    public boolean getPnc() {
        return pnc;
    }


    public boolean getPnp() {
        return pnp;
    }


    public boolean getPns() {
        return pns;
    }


    public boolean getPotront() {
        return potront;
    }


    public boolean getPvcs() {
        return pvcs;
    }


    public boolean getRun() {
        return run;
    }


    public boolean getStdalert() {
        return stdalert;
    }


    public boolean getStealert() {
        return stealert;
    }


    public boolean getSvbgm() {
        return svbgm;
    }


    public boolean getSvcpt() {
        return svcpt;
    }


    public boolean getSvpb() {
        return svpb;
    }


    public boolean getSvta() {
        return svta;
    }


    public boolean getSvtgm() {
        return svtgm;
    }


    public boolean getTac() {
        return tac;
    }


    public boolean getTgm() {
        return tgm;
    }


    public boolean getVbrd() {
        return vbrd;
    }


    public boolean getVfvta() {
        return vfvta;
    }


    public boolean getVpb() {
        return vpb;
    }


    public boolean getVrt() {
        return vrt;
    }


    public boolean getVta() {
        return vta;
    }


    /**
     * The setters write the same public fields that callers can also assign directly. Both routes
     * give the same result, and no setter checks anything.
     */
    public void setAf(boolean af) {
        this.af = af;
    }


    public void setAsys(boolean asys) {
        this.asys = asys;
    }


    public void setBgm(boolean bgm) {
        this.bgm = bgm;
    }


    public void setBrd(boolean brd) {
        this.brd = brd;
    }


    /**
     * Unlike the other flag setters, this one accepts null and stores it.
     */
    public void setCpt(Boolean cpt) {
        this.cpt = cpt;
    }


    public void setEbrd(boolean ebrd) {
        this.ebrd = ebrd;
    }


    public void setEtac(boolean etac) {
        this.etac = etac;
    }


    public void setId(Long id) {
        this.id = id;
    }


    public void setIreg(boolean ireg) {
        this.ireg = ireg;
    }


    public void setMis(boolean mis) {
        this.mis = mis;
    }


    public void setMti(boolean mti) {
        this.mti = mti;
    }


    public void setNsvt(boolean nsvt) {
        this.nsvt = nsvt;
    }


    public void setPas(boolean pas) {
        this.pas = pas;
    }


    public void setPnc(boolean pnc) {
        this.pnc = pnc;
    }


    public void setPnp(boolean pnp) {
        this.pnp = pnp;
    }


    public void setPns(boolean pns) {
        this.pns = pns;
    }


    public void setPotront(boolean potront) {
        this.potront = potront;
    }


    public void setPvcs(boolean pvcs) {
        this.pvcs = pvcs;
    }


    public void setRun(boolean run) {
        this.run = run;
    }


    public void setStdalert(boolean stdalert) {
        this.stdalert = stdalert;
    }


    public void setStealert(boolean stealert) {
        this.stealert = stealert;
    }


    public void setSvbgm(boolean svbgm) {
        this.svbgm = svbgm;
    }


    public void setSvcpt(boolean svcpt) {
        this.svcpt = svcpt;
    }


    public void setSvpb(boolean svpb) {
        this.svpb = svpb;
    }


    public void setSvta(boolean svta) {
        this.svta = svta;
    }


    public void setSvtgm(boolean svtgm) {
        this.svtgm = svtgm;
    }


    public void setTac(boolean tac) {
        this.tac = tac;
    }


    public void setTgm(boolean tgm) {
        this.tgm = tgm;
    }


    public void setVbrd(boolean vbrd) {
        this.vbrd = vbrd;
    }


    public void setVfvta(boolean vfvta) {
        this.vfvta = vfvta;
    }


    public void setVpb(boolean vpb) {
        this.vpb = vpb;
    }


    public void setVrt(boolean vrt) {
        this.vrt = vrt;
    }


    public void setVta(boolean vta) {
        this.vta = vta;
    }


    @Override
    public String toString() {
        // Prints id and all 32 flags in declaration order. A fresh no-argument instance prints
        // id=null, asys=false and cpt=null. A flag left out of this method would never appear in
        // the output.
        return "EventAlarm{" +
                "id=" + id +
                ", asys=" + asys +
                ", vfvta=" + vfvta +
                ", vta=" + vta +
                ", vbrd=" + vbrd +
                ", etac=" + etac +
                ", ebrd=" + ebrd +
                ", nsvt=" + nsvt +
                ", vrt=" + vrt +
                ", run=" + run +
                ", cpt=" + cpt +
                ", mti=" + mti +
                ", pvcs=" + pvcs +
                ", potront=" + potront +
                ", bgm=" + bgm +
                ", tgm=" + tgm +
                ", vpb=" + vpb +
                ", pas=" + pas +
                ", pnc=" + pnc +
                ", pnp=" + pnp +
                ", mis=" + mis +
                ", tac=" + tac +
                ", brd=" + brd +
                ", ireg=" + ireg +
                ", af=" + af +
                ", svta=" + svta +
                ", svcpt=" + svcpt +
                ", svbgm=" + svbgm +
                ", svtgm=" + svtgm +
                ", svpb=" + svpb +
                ", pns=" + pns +
                ", stdalert=" + stdalert +
                ", stealert=" + stealert +
                '}';
    }
}
