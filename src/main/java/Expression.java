/**
 * Runs small postfix programs stored as int words. Flag bits tell the words apart: bit 30 marks an
 * opcode, bit 29 a variable, bit 28 an integer (without it the value is boolean), and the sign bit
 * plus the low 28 bits carry the number. Operands are pushed, and operators pop theirs and push an
 * encoded result. A function-call opcode pops its arguments, passes them to the owning
 * ScriptRunner, then pushes the shared static lastResult, which the callee may set through
 * setResultInt or setResultBool. evaluateAll runs a list with writeMode false and executeAll with
 * it true, and a list passes when none of its expressions returns false.
 */
final class Expression {
   /**
    * Program words in evaluation order; null for an empty expression, which passes.
    */
   private int[] ops;
   /**
    * Sized to the op count, which bounds the depth because each word pushes at most one value.
    */
   private int[] stack;
   private int stackTop = 0;
   private boolean writeMode;
   private static final int TRUE_VALUE = 1;
   private static final int FALSE_VALUE = 0;
   /**
    * Shared by all expressions. It is set to TRUE_VALUE before each function call and pushed after
    * it, so a callee that reports nothing yields true.
    */
   private static int lastResult;
   private ScriptRunner owner;

   static Expression[] readExpressions(ScriptRunner owner) {
      int count;
      // The format is a byte count, then for each expression a short op count followed by that
      // many ints. A count of zero or less yields null, which evaluateAll and executeAll treat as
      // passing.
      if ((count = GameCanvas.readByte()) <= 0) {
         return null;
      } else {
         Expression[] expressions = new Expression[count];

         for(int i = 0; i < count; ++i) {
            Expression expression = expressions[i] = new Expression();
            expression.owner = owner;
            int opCount = GameCanvas.readShort();
            expression.ops = null;
            if (opCount > 0) {
               expression.ops = new int[opCount];
               expression.stack = new int[expression.ops.length];
               if (expression.ops != null) {
                  for(int j = 0; j < expression.ops.length; ++j) {
                     expression.ops[j] = GameCanvas.readInt();
                  }
               }
            }
         }

         return expressions;
      }
   }

   static boolean evaluateAll(Expression[] expressions) {
      if (expressions == null) {
         return true;
      } else {
         boolean result = true;

         for(int i = 0; i < expressions.length; ++i) {
            Expression expression = expressions[i];
            expression.writeMode = false;
            // evaluate() sits left of the &&, so later expressions still run after an earlier one
            // returns false.
            result = expression.evaluate() && result;
         }

         return result;
      }
   }

   static boolean executeAll(Expression[] expressions) {
      if (expressions == null) {
         return true;
      } else {
         boolean result = true;

         for(int i = 0; i < expressions.length; ++i) {
            Expression expression = expressions[i];
            // Write mode lets assignments store into the owner and lets function calls change game
            // state.
            expression.writeMode = true;
            result = expression.evaluate() && result;
         }

         return result;
      }
   }

   private boolean evaluate() {
      if (this.ops == null) {
         return true;
      } else {
         // Reset per run, so nothing left from an earlier run is seen.
         this.stackTop = 0;

         for(int pc = 0; pc < this.ops.length; ++pc) {
            int op;
            if (isOpcode(op = this.ops[pc])) {
               // opcode and variable bits together mark a function call; bits 16-23 hold its argument count
               if ((op & 0x60000000) == 0x60000000) {
                  int functionId = extractValue(op);
                  int argCount = op >> 16 & 255;
                  lastResult = TRUE_VALUE;
                  int[] args = new int[argCount];
                  // Arguments are filled last-first, so args[0] is the earliest pushed. Each is
                  // decoded, which resolves a variable to its current value.
                  int argIndex = argCount - 1;

                  for(int i = 0; i < argCount; ++i) {
                     args[argIndex--] = this.operandValue(this.pop());
                  }

                  this.owner.execute(functionId, args, this.writeMode);
                  this.push(lastResult);
               } else {
                  int operator;
                  // Operators 5, 30, 23 and 25 take one operand and go to the unary branch, 16 is
                  // the ternary, and everything else is binary.
                  if ((operator = extractValue(op)) != 5 && operator != 30 && operator != 23 && operator != 25) {
                     if (operator == 16) {
                        // The condition, true branch and false branch were pushed in that order,
                        // so they come off reversed. The chosen branch is pushed undecoded, so a
                        // variable branch stays a variable reference.
                        int falseOperand = this.pop();
                        int trueOperand = this.pop();
                        int condition = this.pop();
                        int result;
                        if (isBoolean(condition) && operator == 16) {
                           // extractValue(0) is 0, so any nonzero condition picks trueOperand.
                           result = this.operandValue(condition) != extractValue(0) ? trueOperand : falseOperand;
                        } else {
                           (new StringBuffer()).append(">>>> Error: EvaluateTernaryOperator() - Invalide DIA data type or operator: ").append(operator);
                           result = TRUE_VALUE;
                        }

                        this.push(result);
                     } else {
                        int right = this.pop();
                        int left = this.pop();
                        int result;
                        binary: {
                           // Boolean pairs support and (22), or (1), equality (19), inequality (4)
                           // and assignment (14). A boolean mixed with an integer falls through to
                           // the error result.
                           if (isBoolean(right) && isBoolean(left)) {
                              boolean rightSet = this.operandValue(right) != 0;
                              boolean leftSet = this.operandValue(left) != 0;
                              if (operator == 22) {
                                 result = rightSet && leftSet ? TRUE_VALUE : FALSE_VALUE;
                                 break binary;
                              }

                              if (operator == 1) {
                                 result = !rightSet && !leftSet ? FALSE_VALUE : TRUE_VALUE;
                                 break binary;
                              }

                              if (operator == 19) {
                                 result = rightSet == leftSet ? TRUE_VALUE : FALSE_VALUE;
                                 break binary;
                              }

                              if (operator == 4) {
                                 result = rightSet != leftSet ? TRUE_VALUE : FALSE_VALUE;
                                 break binary;
                              }

                              // Only a variable can be assigned; any other left operand falls
                              // through to the error result.
                              if (operator == 14 && isVariable(left)) {
                                 result = this.assignValue(left, rightSet ? 1 : 0);
                                 break binary;
                              }
                           } else if (isInteger(right) && isInteger(left)) {
                              // Comparisons push the boolean words TRUE_VALUE or FALSE_VALUE,
                              // while arithmetic and bitwise results are re-encoded as integers.
                              int rightValue = this.operandValue(right);
                              int leftValue = this.operandValue(left);
                              if (operator == 19) {
                                 result = leftValue == rightValue ? TRUE_VALUE : FALSE_VALUE;
                                 break binary;
                              }

                              if (operator == 4) {
                                 result = leftValue != rightValue ? TRUE_VALUE : FALSE_VALUE;
                                 break binary;
                              }

                              if (operator == 17) {
                                 result = leftValue > rightValue ? TRUE_VALUE : FALSE_VALUE;
                                 break binary;
                              }

                              if (operator == 0) {
                                 result = leftValue >= rightValue ? TRUE_VALUE : FALSE_VALUE;
                                 break binary;
                              }

                              if (operator == 15) {
                                 result = leftValue < rightValue ? TRUE_VALUE : FALSE_VALUE;
                                 break binary;
                              }

                              if (operator == 2) {
                                 result = leftValue <= rightValue ? TRUE_VALUE : FALSE_VALUE;
                                 break binary;
                              }

                              if (operator == 9) {
                                 // Re-encoding keeps the sign bit and low 28 bits, clears bits 29
                                 // and 30 and sets the integer bit. Example: 3 + 4 gives
                                 // 0x10000007, which extractValue reads back as 7, and -1 gives
                                 // 0x9FFFFFFF, which reads back as -1.
                                 result = (leftValue + rightValue) & 0x8fffffff | 0x10000000;
                                 break binary;
                              }

                              if (operator == 11) {
                                 result = (leftValue - rightValue) & 0x8fffffff | 0x10000000;
                                 break binary;
                              }

                              if (operator == 10) {
                                 result = (leftValue * rightValue) & 0x8fffffff | 0x10000000;
                                 break binary;
                              }

                              if (operator == 12) {
                                 result = (leftValue / rightValue) & 0x8fffffff | 0x10000000;
                                 break binary;
                              }

                              if (operator == 6) {
                                 result = (leftValue % rightValue) & 0x8fffffff | 0x10000000;
                                 break binary;
                              }

                              if (operator == 8) {
                                 result = (leftValue & rightValue) & 0x8fffffff | 0x10000000;
                                 break binary;
                              }

                              if (operator == 28) {
                                 result = (leftValue | rightValue) & 0x8fffffff | 0x10000000;
                                 break binary;
                              }

                              if (operator == 24) {
                                 result = (leftValue ^ rightValue) & 0x8fffffff | 0x10000000;
                                 break binary;
                              }

                              // Compound forms (29, 27, 21, 20, 7, 18, 26, 3) work from the
                              // variable's current value, and assignValue returns the new value
                              // even when it does not store it. Example: with value slot 0 holding
                              // 5, operator 29 with a right operand of 2 yields 7.
                              if (operator == 14 && isVariable(left)) {
                                 result = this.assignValue(left, rightValue);
                                 break binary;
                              }

                              if (operator == 29 && isVariable(left)) {
                                 result = this.assignValue(left, leftValue + rightValue);
                                 break binary;
                              }

                              if (operator == 27 && isVariable(left)) {
                                 result = this.assignValue(left, leftValue - rightValue);
                                 break binary;
                              }

                              if (operator == 21 && isVariable(left)) {
                                 result = this.assignValue(left, leftValue & rightValue);
                                 break binary;
                              }

                              if (operator == 20 && isVariable(left)) {
                                 result = this.assignValue(left, leftValue | rightValue);
                                 break binary;
                              }

                              if (operator == 7 && isVariable(left)) {
                                 result = this.assignValue(left, leftValue ^ rightValue);
                                 break binary;
                              }

                              if (operator == 18 && isVariable(left)) {
                                 result = this.assignValue(left, leftValue * rightValue);
                                 break binary;
                              }

                              if (operator == 26 && isVariable(left)) {
                                 result = this.assignValue(left, leftValue / rightValue);
                                 break binary;
                              }

                              if (operator == 3 && isVariable(left)) {
                                 result = this.assignValue(left, leftValue % rightValue);
                                 break binary;
                              }
                           }

                           (new StringBuffer()).append(">>>> Error: EvaluateBinaryOperator() - Invalid DIA data type or operator: ").append(operator);
                           // Any unsupported type or operator pushes TRUE_VALUE so evaluation
                           // carries on.
                           result = TRUE_VALUE;
                        }

                        this.push(result);
                     }
                  } else {
                     int result;
                     unary: {
                        int operand;
                        // A boolean operand accepts only 5 (logical not). An integer operand
                        // accepts 30 (complement), 25 (negation) and 23, which pushes the word
                        // unchanged.
                        if (isBoolean(operand = this.pop())) {
                           if (operator == 5) {
                              result = this.operandValue(operand) == 0 ? TRUE_VALUE : FALSE_VALUE;
                              break unary;
                           }
                        } else if (isInteger(operand)) {
                           if (operator == 30) {
                              result = ~this.operandValue(operand) & 0x8fffffff | 0x10000000;
                              break unary;
                           }

                           if (operator == 25) {
                              result = -this.operandValue(operand) & 0x8fffffff | 0x10000000;
                              break unary;
                           }

                           if (operator == 23) {
                              result = operand;
                              break unary;
                           }
                        }

                        (new StringBuffer()).append(">>>> Error: EvaluateUnaryOperator() - Invalid DIA data type or operator: ").append(operator);
                        result = TRUE_VALUE;
                     }

                     this.push(result);
                  }
               }
            } else {
               // Literals and variable references are pushed raw and decoded only when an operator
               // pops them.
               this.push(op);
            }
         }

         // Only a stack of exactly one word is judged, and any other depth counts as passing. A
         // lone boolean variable reference is neither literal 0 nor 1, so it passes without being
         // read.
         if (this.stackTop == 1) {
            // a single non-boolean result counts as success
            if (this.stack[0] != TRUE_VALUE && this.stack[0] != FALSE_VALUE) {
               this.pop();
               return true;
            } else {
               return this.pop() == TRUE_VALUE;
            }
         } else {
            (new StringBuffer()).append(">>>> Error: Invalid DIA data type + ").append(this.stackTop);
            return true;
         }
      }
   }

   private void push(int value) {
      this.stack[this.stackTop++] = value;
   }

   private int pop() {
      return this.stack[--this.stackTop];
   }

   /**
    * A literal decodes directly; a variable reads the owner's flag (boolean) or value (integer) at
    * the decoded slot.
    */
   private int operandValue(int operand) {
      if (!isVariable(operand)) {
         return extractValue(operand);
      } else if (isBoolean(operand)) {
         return this.owner.getFlag(extractValue(operand)) ? 1 : 0;
      } else {
         return isInteger(operand) ? this.owner.getValue(extractValue(operand)) : 0;
      }
   }

   /**
    * Stores only in write mode, but always returns the value encoded for the variable's type, so
    * evaluation still sees the assigned result downstream.
    */
   private int assignValue(int operand, int value) {
      int slot = extractValue(operand);
      if (isBoolean(operand)) {
         if (this.writeMode) {
            this.owner.setFlag(slot, value != 0);
         }
      } else {
         if (!isInteger(operand)) {
            return 0;
         }

         if (this.writeMode) {
            this.owner.setValue(slot, value);
         }

         return value & 0x8fffffff | 0x10000000;
      }

      return value != 0 ? TRUE_VALUE : FALSE_VALUE;
   }

   private static boolean isOpcode(int value) {
      return (value & 0x40000000) != 0;
   }

   private static boolean isVariable(int value) {
      return (value & 0x20000000) != 0;
   }

   private static boolean isBoolean(int value) {
      return !isInteger(value);
   }

   private static boolean isInteger(int value) {
      return (value & 0x10000000) != 0;
   }

   // opcodes keep their low 16 bits; negative operands are sign-extended over the flag bits
   private static int extractValue(int value) {
      // Example: integer literal 0x10000005 decodes to 5, and boolean literal 1 decodes to 1.
      return isOpcode(value) ? value & 0xffff : ((value & Integer.MIN_VALUE) != 0 ? value | 0x70000000 : value & 0x0fffffff);
   }

   public static void setResultInt(int value) {
      // Encoded the same way as operator results, so callers pass plain ints.
      lastResult = value & 0x8fffffff | 0x10000000;
   }

   public static void setResultBool(boolean value) {
      lastResult = value ? TRUE_VALUE : FALSE_VALUE;
   }
}
