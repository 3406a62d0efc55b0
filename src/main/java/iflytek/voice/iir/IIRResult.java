/*
 * Turns the engine's JSON result string into a gender code and an age band. getResult walks every
 * object in the rlt array and every entry of its segment array. An entry with genderType sets
 * gender; otherwise an entry with age sets age. Each is decided by comparing the per-class scores
 * when they are present, falling back to the integer field. Both fields start at -1, so anything
 * not found stays unknown.
 */
package iflytek.voice.iir;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class IIRResult {
    public static final int IIR_GENDER_MALE = 0;
    public static final int IIR_GENDER_FEMALE = 1;
    public static final int IIR_GENDER_UNKNOWN = -1;
    public static final int IIR_AGE_CHILD = 0;
    public static final int IIR_AGE_YOUNG = 1;
    public static final int IIR_AGE_ELDER = 2;
    public static final int IIR_AGE_UNKNOWN = -1;
    /**
     * 取值范围为 IIR_GENDER_ 开头的定义
     */
    public int gender =IIR_GENDER_UNKNOWN;
    /**
     * 取值范围为 IIR_AGE_ 开头的定义
     */
    public int age=IIR_AGE_UNKNOWN;
    /**
     * Builds and returns a new instance and leaves this object untouched. On empty input both
     * fields stay -1. On malformed JSON or a missing rlt array, the exception is logged and
     * whatever was set before it is returned.
     */
    public IIRResult getResult(String result){
        IIRResult iirResult = new IIRResult();
        try {
            if (result.length()>0){
                JSONObject jsonObject = new JSONObject(result);
                JSONArray rlt = jsonObject.optJSONArray("rlt");
                // Later segments overwrite earlier ones, so the last gender entry and the last age
                // entry decide the result.
                for (int i = 0; i < rlt.length(); i++) {
                    JSONObject o = rlt.getJSONObject(i);
                    if(o.has("segment")){
                        JSONArray segment = o.optJSONArray("segment");
                        for (int j = 0; j < segment.length(); j++) {
                            JSONObject segmentJ = segment.getJSONObject(j);
                            // Because of the else-if, an entry with genderType is never read for
                            // age.
                            if(segmentJ.has("genderType")){
                                if (segmentJ.has("male_score")&&segmentJ.has("female_score")){
                                    try {
                                        double male_score = segmentJ.getDouble("male_score");
                                        double female_score = segmentJ.getDouble("female_score");
                                        // The comparison is strict, so male wins only with the
                                        // higher score and a tie gives female; for example, 0.7
                                        // against 0.3 gives IIR_GENDER_MALE (0).
                                        if(male_score>female_score){
                                            iirResult.gender=IIR_GENDER_MALE;
                                        }else {
                                            iirResult.gender=IIR_GENDER_FEMALE;
                                        }
                                        Log.d("TAG", "rlt1212121:"+iirResult.gender);
                                    }catch (Exception e){
                                        // Non-numeric scores fall back to the engine's own
                                        // genderType; if that is not an int either, the outer
                                        // catch ends parsing.
                                        iirResult.gender=segmentJ.getInt("genderType");
                                    }
                                }else{
                                    iirResult.gender=segmentJ.getInt("genderType");
                                }
                            }else if(segmentJ.has("age")){
                                if (segmentJ.has("children_score")&&segmentJ.has("young_middle_score")&&segmentJ.has("old_score")){
                                    try {
                                        double children_score = segmentJ.getDouble("children_score");
                                        double young_middle_score = segmentJ.getDouble("young_middle_score");
                                        double old_score = segmentJ.getDouble("old_score");
                                        // Picks the highest of the three scores, with ties going
                                        // to the later branch. Children 0.5, young 0.3, old 0.2
                                        // gives IIR_AGE_CHILD. Children 0.4, young 0.4, old 0.2
                                        // falls to the young/old test and gives IIR_AGE_YOUNG.
                                        // Young equal to old gives IIR_AGE_ELDER.
                                        if(children_score>young_middle_score){
                                           if(children_score>old_score){
                                               iirResult.age=IIR_AGE_CHILD;
                                           }else{
                                               iirResult.age=IIR_AGE_ELDER;
                                           }
                                        }else{
                                            if (young_middle_score>old_score){
                                                iirResult.age=IIR_AGE_YOUNG;
                                            }else {
                                                iirResult.age=IIR_AGE_ELDER;
                                            }
                                        }
                                        Log.d("TAG", "rlt1212121 age:"+iirResult.age);
                                    }catch (Exception e){
                                        iirResult.age=segmentJ.getInt("age");
                                    }
                                }else{
                                    // Without all three scores, the age field is taken directly as
                                    // the age code.
                                    iirResult.age=segmentJ.getInt("age");
                                }

                            }

                        }
                    }

                }
            }
        }catch (Exception e){
            Log.d("TAG", "Exception:"+e.toString());
        }


        return iirResult ;
    }
}
