/*
 * Defines the fixed catalogue of plan categories a user can pick. Each category pairs a numeric id
 * and a display name with drawable resources for small, large and medium icons and a circle
 * drawable. PlanTypeCreator builds a fresh Data holder filled with every category, and Data offers
 * lookups by position, description or id. Both PlanType and Data move between components as
 * Parcelables, where the read order must mirror the write order field for field. User uses the
 * catalogue to turn a stored description string back into a PlanType.
 */
package com.selralia.woootrip.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.selralia.bases.models.BaseModelPersistent;
import com.selralia.woootrip.Constants;
import com.selralia.woootrip.R;

import java.util.ArrayList;
import java.util.List;

public class PlanType extends BaseModelPersistent {

    private static final long serialVersionUID = 2100299519468197080L;

    /**
     * Category identifier taken from Constants.PLAN_TYPE; getById matches on this field.
     */
    public int id;
    /**
     * Display name; the description lookups in Data compare it ignoring case.
     */
    public String description;
    public int iconSmall;
    public int iconLarge;
    public int iconMedium;
    public int colorDrawable;

    public static final Parcelable.Creator<PlanType> CREATOR = new Parcelable.Creator<PlanType>() {

        @Override
        public PlanType createFromParcel(Parcel in) {
            return new PlanType(in);
        }

        @Override
        public PlanType[] newArray(int size) {
            return new PlanType[size];
        }

    };


    public PlanType() {

    }

    /**
     * The icon parameters arrive in large, medium, small order, which differs from the field
     * declaration order. As a result, in PlanTypeCreator the bkg_states drawable in the fourth
     * position lands in iconMedium.
     */
    public PlanType(int id, String description, int iconLarge, int iconMedium, int iconSmall,
                    int colorDrawable ) {
        this.id = id;
        this.description = description;
        this.iconSmall = iconSmall;
        this.iconLarge = iconLarge;
        this.iconMedium = iconMedium;
        this.colorDrawable = colorDrawable;
    }

    /**
     * Builds a new list on every call, so each caller gets its own Data and its own PlanType
     * instances. Entries keep the order written here, and that is the order Data positions refer
     * to.
     */
    public static Data PlanTypeCreator() {
        final Data data = new Data();
        // Double-brace initialisation: an anonymous ArrayList subclass fills itself in its
        // instance initialiser, and addAll then copies those entries into the Data list.
        data.addAll(new ArrayList<PlanType>() {

            private static final long serialVersionUID = -2977118834317684483L;

            {
                this.add(new PlanType(Constants.PLAN_TYPE.PARTY, "Party", R.drawable.ic_party_large,
                        R.drawable.bkg_states_plan_party,
                        R.drawable.ic_party_small,
                        R.drawable.plantype_circle_party));
                this.add(new PlanType(Constants.PLAN_TYPE.SPORTS, "Sports", R.drawable.ic_sports_large,
                        R.drawable.bkg_states_plan_sports,
                        R.drawable.ic_sports_small,
                        R.drawable.plantype_circle_sports));
                this.add(new PlanType(Constants.PLAN_TYPE.FASHIONIST, "Fashionist", R.drawable.ic_fashion_large,
                        R.drawable.bkg_states_plan_fashion,
                        R.drawable.ic_fashion_small,
                        R.drawable.plantype_circle_fashionist));
                this.add(new PlanType(Constants.PLAN_TYPE.BUSINESS, "Business", R.drawable.ic_business_large,
                        R.drawable. bkg_states_plan_business,
                        R.drawable.ic_business_small,
                        R.drawable.plantype_circle_business));
                this.add(new PlanType(Constants.PLAN_TYPE.SINGLE, "Single", R.drawable.ic_single_large,
                        R.drawable.bkg_states_plan_single,
                        R.drawable.ic_single_small,
                        R.drawable.plantype_circle_single));
                this.add(new PlanType(Constants.PLAN_TYPE.COUPLE, "Couple", R.drawable.ic_couple_large,
                        R.drawable.bkg_states_plan_couple,
                        R.drawable.ic_couple_small,
                        R.drawable.plantype_circle_couple));
                this.add(new PlanType(Constants.PLAN_TYPE.FAMILY, "Family", R.drawable.ic_family_large,
                        R.drawable.bkg_states_plan_family,
                        R.drawable.ic_family_small,
                        R.drawable.plantype_circle_family));
                this.add(new PlanType(Constants.PLAN_TYPE.RELAX, "Relax", R.drawable.ic_relax_large,
                        R.drawable.bkg_states_plan_relax,
                        R.drawable.ic_relax_small,
                        R.drawable.plantype_circle_relax));
                this.add(new PlanType(Constants.PLAN_TYPE.ARTY_FARTY, "Arty-Farty", R.drawable.ic_artfarty_large,
                        R.drawable. bkg_states_plan_arty,
                        R.drawable.ic_artfarty_small,
                        R.drawable.plantype_circle_artfarty));
                this.add(new PlanType(Constants.PLAN_TYPE.FOODIE, "Foodie", R.drawable.ic_foodie_large,
                        R.drawable. bkg_states_plan_foodie,
                        R.drawable.ic_foodie_small,
                        R.drawable.plantype_circle_foodie));
                this.add(new PlanType(Constants.PLAN_TYPE.BACKPACKER, "Backpacker", R.drawable.ic_backpacker_large,
                        R.drawable.bkg_states_plan_backpacker,
                        R.drawable.ic_backpacker_small,
                        R.drawable.plantype_circle_backpacker));
                this.add(new PlanType(Constants.PLAN_TYPE.GFRIENDLY, "G Friendly", R.drawable.ic_gay_large,
                        R.drawable. bkg_states_plan_gfriendly,
                        R.drawable.ic_gay_small,
                        R.drawable.plantype_circle_gfriendly));
                // NoPlan passes 0 for iconMedium, so that field holds no drawable, since 0 is
                // never a valid Android resource id.
                this.add(new PlanType(Constants.PLAN_TYPE.NO_PLAN, "NoPlan", R.drawable.ic_noplan_large,
                        0,
                        R.drawable.ic_noplan_small,
                        R.drawable.plantype_circle_noplan));
            }
        });
        return data;
    }

    public PlanType(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them: id, description, small,
     * large and medium icons, then the color drawable. Reordering either side alone would shift
     * every later value.
     */
    private void readFromParcel(Parcel in) {
        id = in.readInt();
        description = in.readString();
        iconSmall = in.readInt();
        iconLarge = in.readInt();
        iconMedium = in.readInt();
        colorDrawable = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(description);
        dest.writeInt(iconSmall);
        dest.writeInt(iconLarge);
        dest.writeInt(iconMedium);
        dest.writeInt(colorDrawable);
    }

    /**
     * Parcelable wrapper around an ordered list of PlanType; it holds the catalogue and answers
     * lookups on it.
     */
    public static class Data extends BaseModelPersistent {


        private static final long serialVersionUID = 1161023872924942356L;
        private List<PlanType> list = new ArrayList<PlanType>();

        public Data() {

        }

        public Data(Parcel in) {
            readFromParcel(in);
        }

        public List<PlanType> getList() {
            return list;
        }

        public void add(PlanType object) {
            this.list.add(object);
        }

        public Data addAll(List<PlanType> list) {
            this.list.addAll(list);
            return this;
        }

        public PlanType get(int pos) {
            return list.get(pos);
        }

        /**
         * Returns -1 rather than 0 when the list is null, which separates a missing list from an
         * empty one.
         */
        public int size() {
            return list != null ? list.size() : -1;
        }

        /**
         * Positions at or past the end are ignored instead of throwing.
         */
        public void delete(int pos) {
            if (list.size() > pos) {
                list.remove(pos);
            }
        }

        /**
         * Removes the first element equal to the argument; when nothing matches, the list is left
         * unchanged.
         */
        public void delete(PlanType object) {
            if (list.contains(object)) {
                list.remove(object);
            }
        }

        private void readFromParcel(Parcel in) {

            // readTypedList fills the list already created by the field initialiser, building each
            // element through PlanType.CREATOR.
            in.readTypedList(list, PlanType.CREATOR);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeTypedList(this.list);
        }

        public static final Parcelable.Creator<Data> CREATOR = new Parcelable.Creator<Data>() {

            @Override
            public Data createFromParcel(Parcel in) {
                return new Data(in);
            }

            @Override
            public Data[] newArray(int size) {
                return new Data[size];
            }

        };



        /**
         * Returns the index of the first entry whose description matches ignoring case. For
         * example, "PARTY" gives 0, because Party is added first. With no match it also returns 0,
         * so a missing type and the first type give the same result.
         */
        public int getPlanTypePosition(PlanType planType) {
            for (int i = 0; i < list.size(); i++) {
                PlanType _planType = list.get(i);
                if (planType.description.equalsIgnoreCase(_planType.description)) {
                    return i;
                }
            }
            return 0;
        }

        /**
         * Case-insensitive description lookup that returns the stored instance, or null when
         * nothing matches. The argument must be non-null, which User checks before calling.
         */
        public PlanType getPlanType(String planTypeDescription) {
            for (int i = 0; i < list.size(); i++) {
                PlanType _planType = list.get(i);
                if (planTypeDescription.equalsIgnoreCase(_planType.description)) {
                    return _planType;
                }
            }
            return null;
        }

        /**
         * Compares the numeric id and returns the first entry that matches, or null when no entry
         * has that id.
         */
        public PlanType getById(int id){
            for(PlanType planType : list){
                if(planType.id == id){
                    return planType;
                }
            }
            return null;
        }
    }
}
