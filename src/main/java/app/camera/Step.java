package app.camera;

public interface Step {
    StepResult run();
}
